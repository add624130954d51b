/*
 * Collects Android color resource identifiers as public static int fields in an abstract class
 * that declares no instance members. Each name gives its ID in hexadecimal: package byte 0x7f,
 * type byte 0x06, then a 16-bit entry index. So colorId7f060325 is 0x7f060000 (2131099648) plus
 * 0x0325 (805), which is 2131100453.
 */
package i0;

/**
 * Color resource IDs, each field named after its hexadecimal value.
 */
public abstract class ColorIds {

    /**
     * Because these fields lack final, code that reads them fetches the value from the class at
     * run time instead of having it inlined, so a change to a field shows up in later reads.
     */
    public static int colorId7f060325 = 2131100453;
    public static int colorId7f060326 = 2131100454;
    public static int colorId7f060327 = 2131100455;
    public static int colorId7f060328 = 2131100456;
    public static int colorId7f060329 = 2131100457;
    public static int colorId7f06032e = 2131100462;
    public static int colorId7f06032f = 2131100463;
    public static int colorId7f06035e = 2131100510;
    public static int colorId7f06035f = 2131100511;
    public static int colorId7f060361 = 2131100513;
    public static int colorId7f060365 = 2131100517;
    public static int colorId7f060366 = 2131100518;
    public static int colorId7f060367 = 2131100519;
    public static int colorId7f060373 = 2131100531;
    public static int colorId7f060374 = 2131100532;
    public static int colorId7f060375 = 2131100533;
    public static int colorId7f060376 = 2131100534;
    public static int colorId7f060377 = 2131100535;
    public static int colorId7f06038c = 2131100556;
    public static int colorId7f06038e = 2131100558;
    public static int colorId7f0603ab = 2131100587;
    public static int colorId7f0603bf = 2131100607;
    public static int colorId7f0603c4 = 2131100612;
    public static int colorId7f0603ca = 2131100618;
    public static int colorId7f0603cd = 2131100621;
    public static int colorId7f0603da = 2131100634;
    /**
     * From here low and high entry indexes alternate: 0x0072 gives 2131099648 + 114 = 2131099762,
     * and the next field, 0x03e7, gives 2131100647. Position in the file has no effect on any
     * value.
     */
    public static int colorId7f060072 = 2131099762;
    public static int colorId7f0603e7 = 2131100647;
    public static int colorId7f06007c = 2131099772;
    public static int colorId7f0603e8 = 2131100648;
    public static int colorId7f06008b = 2131099787;
    public static int colorId7f0603e9 = 2131100649;
    public static int colorId7f06008c = 2131099788;
    public static int colorId7f0603ea = 2131100650;
    public static int colorId7f060092 = 2131099794;
    public static int colorId7f0600b5 = 2131099829;
    public static int colorId7f0600b6 = 2131099830;
    public static int colorId7f0600b9 = 2131099833;
    public static int colorId7f0600ba = 2131099834;
    public static int colorId7f0600bb = 2131099835;
    public static int colorId7f0600f7 = 2131099895;
    public static int colorId7f0600f9 = 2131099897;
    public static int colorId7f0600fb = 2131099899;
    public static int colorId7f0600fc = 2131099900;
    /**
     * Neighbouring entries are not always consecutive, as 0x01ca jumps to 0x0280, so an ID must be
     * taken from its named field and not computed by adding an offset to a neighbour.
     */
    public static int colorId7f0601ca = 2131100106;
    public static int colorId7f060280 = 2131100288;
    public static int colorId7f060310 = 2131100432;
    public static int colorId7f060311 = 2131100433;
    public static int colorId7f060312 = 2131100434;
    public static int colorId7f060318 = 2131100440;
    public static int colorId7f06031b = 2131100443;
    public static int colorId7f060320 = 2131100448;
    public static int colorId7f060321 = 2131100449;
    public static int colorId7f060322 = 2131100450;
    public static int colorId7f060323 = 2131100451;
    public static int colorId7f060324 = 2131100452;

}
