/*
 * Runs the main screen, a two-page pager whose second page receives tags caught by NFC foreground
 * dispatch, and a menu for info screens, settings, developer options and sharing counter logs.
 * onNewIntent stores a tag in pendingTag, and notifyTagDiscovered hands it to nfcReader on a
 * single-thread executor only once page 1 is current and its fragment exists, so a tag may wait
 * through onResume, page selection or fragment creation. Exchange causes from the RFID receiver
 * move the pager and feed progressController, while tag events go to a charge view found in the
 * current fragment. onResume registers receivers, foreground dispatch and the page callback, and
 * onPause undoes most of this.
 */
package com.quarono.transponderapp.views;

import app.data.dao.Counter;
import app.logic.AppLog;
import app.logic.AppLogic;
import app.logic.ByteUtils;
import app.logic.Dialogs;
import app.logic.R;

import app.nfc.Host;
import app.nfc.NfcReader;

import rennetec.RenneTecExporter;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.cardemulation.CardEmulation;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.quarono.transponderapp.db.TransponderRepository;
import com.quarono.transponderapp.nfc.ApduListener;
import com.quarono.transponderapp.nfc.RfidBroadcastReceiver;
import com.quarono.transponderapp.nfc.RfidService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Hosts a two-page pager: page 0 shows instructions and page 1 shows status. A tag from foreground
 * dispatch waits in pendingTag until page 1 is current and its fragment exists; only then is it
 * handed to nfcReader on the executor.
 */
public class MainActivity  extends AppCompatActivity implements RfidBroadcastReceiver.RfidReceiverCallback, Host, VertoChargeView.InteractionListener {
    private static final String TAG = MainActivity.class.getSimpleName();

    private TransponderRepository database;
    private ExecutorService executor;
    /**
     * Bound to the looper of the thread that builds the activity, the main thread, so
     * cardListener's delayed refreshes run on the UI thread.
     */
    private final Handler handler = new Handler();

    private RfidBroadcastReceiver rfidReceiver;
    private AdapterStateReceiver adapterStateReceiver;

    private Menu menu;
    private ProgressController progressController;
    private NfcReader nfcReader;
    /**
     * Found in onTagEvent from the current fragment's root view and kept from then on; stays null
     * until a tag event arrives while such a page is showing.
     */
    private VertoChargeView chargeView;
    /**
     * Set by onNewIntent and cleared when handed to nfcReader or when onCause sees CAUSE_BEGIN.
     */
    private Tag pendingTag;

    private RecyclerView recyclerView;
    private LogAdapter listAdapter;

    private ViewPager2 pager;
    private FragmentSlotAdapter pagerAdapter;
    private ViewPager2.OnPageChangeCallback pageChangeCallback;

    /**
     * From API 33 the typed getParcelableExtra overload is used, and older releases use the
     * untyped one; the result is null when the intent carries no tag.
     */
    private static Tag tagFromIntent(final Intent intent) {
        return (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
                ? intent.getParcelableExtra(NfcAdapter.EXTRA_TAG, Tag.class)
                : intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main);
        var padding = findViewById(R.id.main);
        // Pads the root by the system bar insets so edge-to-edge content is not drawn under the
        // status and navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(padding, (v, insets) -> {
            var bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        var actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setTitle(R.string.app_name);
        }

        this.database = TransponderRepository.getInstance(getApplication());
        // Single thread, so database work and tag handling run one at a time in the order they are
        // queued. onRenneTec relies on this.
        this.executor = Executors.newSingleThreadExecutor();

        this.rfidReceiver = RfidBroadcastReceiver.forListener(this);
        this.adapterStateReceiver = new AdapterStateReceiver();
        // Registered here and unregistered in onDestroy, so a broadcast that NFC is on dismisses
        // dialogs even while the activity is paused.
        try {
            registerReceiver(adapterStateReceiver, new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED));
        } catch (Exception e) {
            e.printStackTrace();
        }

        var timerModel = new ViewModelProvider(this).get(TimerViewModel.class);
        this.progressController = new ProgressController(this, timerModel, null);
        this.nfcReader = new NfcReader(this);

        this.recyclerView = findViewById(R.id.log_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.listAdapter = new LogAdapter();
        recyclerView.setAdapter(listAdapter);
        // Hidden until cardListener finds log records to show.
        recyclerView.setVisibility(View.GONE);

        this.pager = findViewById(R.id.pager);
        // Runs as the adapter reports each created fragment; for position 1 it retries the
        // hand-off, in case page 1 became current before its fragment existed.
        this.pagerAdapter = new FragmentSlotAdapter(this, new int[] {R.layout.fragment_instructions, R.layout.fragment_status}, position -> {
            if (1 == position) {
                notifyTagDiscovered();
            }
        });
        pager.setAdapter(pagerAdapter);
        // The adapter builds its fragments up front, so the pager keeps none from a saved state.
        pager.setSaveEnabled(false);
        // Swiping stays off until onCause sees an exchange end, so until then only code changes
        // the page.
        pager.setUserInputEnabled(false);
        // Registered in onResume and removed in onPause, so page changes while paused are not
        // observed.
        this.pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                Log.i(TAG, "onPageSelected - " + position);
                if (position == 1) {
                    notifyTagDiscovered();
                }

                if (null != menu) {
                    var item = menu.findItem(R.id.action_vertocharge);
                    item.setVisible(1 == position);
                    // Going back to page 0 stops an active charge and resets the item title, so a
                    // charge never keeps running behind the instructions page.
                    if (position == 0 && isChargeActive()) {
                        chargeView.toggleActive();
                        item.setTitle(R.string.action_charge_start);
                    }
                }
            }

        };

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // On page 0 the callback disables itself and dispatches again, so the default back
                // action runs; on page 1, back first tries to cancel a scan and moves to page 0
                // only when cancelScan returns false.
                if (pager.getCurrentItem() == 0) {
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                }
                else {
                    if (!nfcReader.cancelScan()) {
                        pager.setCurrentItem(0, false);
                    }
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Stored before inflating, because updateMenuState and the page callback both do nothing
        // while menu is null.
        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu, menu);
        var result = super.onCreateOptionsMenu(menu);
        // Show debug menu entries only if enabled
        updateMenuState();
        return result;
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        // The adapter-state receiver from onCreate is removed here; shutdown lets queued tasks
        // finish but rejects new ones.
        unregisterReceiver(adapterStateReceiver);
        executor.shutdown();
        // Detaches cardListener so AppLog no longer calls into this destroyed activity.
        AppLog.setListener(null);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
		// Every branch falls through to the superclass call, so its return value is the result for
		// each item.
		int itemId = item.getItemId();
		if (R.id.action_about == itemId) {
            startActivity(new Intent(this, AboutActivity.class));
		}
        else if (R.id.action_help == itemId) {
            startActivity(new Intent(this, HelpActivity.class));
        }
        else if (R.id.action_terms_of_use == itemId) {
            startActivity(new Intent(this, UsetermsActivity.class));
        }
        else if (R.id.action_privacy_statement == itemId) {
            startActivity(new Intent(this, PrivacyActivity.class));
        }
        else if (R.id.action_settings == itemId) {
            startActivity(new Intent(this, SettingsActivity.class));
        }
        else if (R.id.action_counter_logs == itemId) {
            // The entry opens the counter log screen only in debug builds, even when the item is
            // visible.
            if (ByteUtils.isDebugBuild()) {
                startActivity(new Intent(this, CounterLogsActivity.class));
            }
        }
        else if (R.id.action_share_counter_logs == itemId) {
            RenneTecExporter.shareCounterLogs(this);
        }
        else if (R.id.action_reinstall == itemId) {
            resetAndActivate();
        }
        else if (R.id.action_developer_settings == itemId) {
            startActivity(new Intent(this, DeveloperSettingsActivity.class));
        }
		else if (R.id.action_dev_exit == itemId) {
            // Storing false overrides the debug-build default that updateMenuState uses for this
            // key, so the developer group also stays hidden in debug builds.
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			final SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean("developer", false);
			edit.apply();
			updateMenuState();
			Toast.makeText(this, "Left developer mode", Toast.LENGTH_LONG).show();
            AppLog.clear();
		}
        else if (R.id.action_dev_showlog == itemId) {
            AppLog.clear();
        }
        else if (R.id.action_vertocharge == itemId) {
            // chargeView is null until a tag event has found it; the title follows the state
            // toggleActive returns.
            if (null != chargeView) {
                var active = chargeView.toggleActive();
                item.setTitle(active ? R.string.action_charge_stop : R.string.action_charge_start);
            }
        }

		return super.onOptionsItemSelected(item);
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // For request code 123 a grant shares the counter logs; any other code or a denial
            // does nothing.
            case 123: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    RenneTecExporter.shareCounterLogs(this);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Queued on the executor because AppLogic reads the database; ActivateActivity is started
        // from that thread when activation is missing.
        executor.execute(this::startActivationIfNeeded);
        var state= nfcReader.checkNfcState();
        // Only NOT_AVAILABLE and DISABLED raise a dialog; any other state goes on without one.
        switch (state) {
            case NOT_AVAILABLE:
                Dialogs.showNoNfc(this);
                break;
            case DISABLED:
                Dialogs.showNfcSettings(this);
                break;
        }

        pager.registerOnPageChangeCallback(pageChangeCallback);
        updateMenuState();
        registerRfidReceiver();
        RfidService.setAppVisible(true);
        rfidReceiver.setListener(this);

        // A tag delivered by onNewIntent is handed over now if page 1 is ready; otherwise the
        // pager jumps to page 1, whose selection or fragment creation retries the hand-off.
        if (null != pendingTag) {
            if (!notifyTagDiscovered()) {
                pager.setCurrentItem(1, false);
            }
        }
    }

    private void startActivationIfNeeded() {
        var app = AppLogic.getInstance(database);
        if (!app.isActivated()) {
            startActivity(new Intent(this, ActivateActivity.class));
        }
    }

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * Every cause reaches progressController; only the branch effects differ.
     */
    @Override
    public void onCause(ApduListener.EndCause cause) {
        // A new exchange sends the pager back to page 0 and drops a waiting tag so it is not
        // handed to the reader later.
        if (cause == ApduListener.EndCause.CAUSE_BEGIN) {
            pager.setCurrentItem(0, false);
            pendingTag = null;
        }
        else if (ByteUtils.newList(ApduListener.EndCause.CAUSE_DEACTIVATED,
                ApduListener.EndCause.CAUSE_END,
                ApduListener.EndCause.CAUSE_COMMUNICATION_ERROR,
                ApduListener.EndCause.CAUSE_DEVICE_DONE).contains(cause)) {
            // Each of these four end causes lets the user swipe again.
            pager.setUserInputEnabled(true);
        }
        progressController.onExchangeEvent(cause);
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        // Tell the RFID service that the activity is no longer in the foreground.
        RfidService.setAppVisible(false);
        // Dialogs and progress are reset so none stay showing when the activity comes back.
        Dialogs.dismissDialog();
        progressController.resetProgress();
        // Unregistering a receiver that is not registered throws IllegalArgumentException, for
        // example when registration in onResume failed, so the error is swallowed.
        try {
            unregisterReceiver(rfidReceiver);
        }
        catch (Exception ignored) {
        }
        pager.unregisterOnPageChangeCallback(pageChangeCallback);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent - " + intent);
        // Replaces any earlier waiting tag, with null when the intent has no tag; the tag is not
        // processed here, since onResume runs after onNewIntent and hands it over.
        this.pendingTag = MainActivity.tagFromIntent(intent);
        Log.d(TAG, "onNewIntent - tag: " + pendingTag);
    }

    /**
     * Returns true only if page 1 is current, a tag is waiting and page 1's fragment exists, and
     * only then is the tag passed on; on page 0 with a tag waiting it returns false and keeps the
     * tag.
     */
    private boolean notifyTagDiscovered() {
        var result = (1 == pager.getCurrentItem() && null != pendingTag && pagerAdapter.isFragmentCreated(1));
        if (result) {
            // The tag is copied to a local first because the lambda runs later on the executor,
            // after pendingTag has been set to null.
            var tag = pendingTag;
            executor.execute(() -> nfcReader.onTagDiscovered(tag));
            pendingTag = null;
        };
        Log.d(TAG, "notifyTagDiscovered - success: " + result);
        return result;
    }

    private void resetAndActivate() {
        // Nothing happens unless the user confirms; then clearing, re-initialising and the
        // activation check run in that order on the single executor thread.
        Dialogs.showOkCancel(this, () -> executor.execute(() -> {
            // delete db
            database.clearAll();
            // init db again
            AppLogic.getInstance(database).init();
            // restart activation again
            startActivationIfNeeded();
        }));

    }

    private void registerRfidReceiver() {
        try {
            // Not exported, so broadcasts with this action from other apps are not received.
            ContextCompat.registerReceiver(this, rfidReceiver, new IntentFilter("com.quarono.transponderapp.rfidEvent"), ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Foreground dispatch delivers discovered tags to this activity; the RFID service
        // is set as the preferred card emulation service.
        final NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (null != nfcAdapter) {
            // From API 31 a PendingIntent must declare mutability, and it must be mutable so the
            // system can add the tag extras.
            int flags = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S
                    ? PendingIntent.FLAG_MUTABLE
                    : 0;
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), flags);
            // Null filters and tech lists make this activity receive every discovered tag while it
            // is in the foreground.
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
            try {
                CardEmulation emulation = CardEmulation.getInstance(nfcAdapter);
                var service = new ComponentName(this, RfidService.class.getName());
                emulation.setPreferredService(this, service);
            } catch (Exception e) {
                // A failure here is only logged; foreground dispatch stays enabled.
                Log.e(TAG, "registerRfidReceiver - " + e, e);
            }
        }
    }

    /**
     * Runs on the UI thread; repository reads go to the executor, and their results come back
     * through runOnUiThread.
     */
    private void updateMenuState() {
        if (null != menu) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // When the preference is unset, the default comes from ByteUtils.isDebugBuild().
            var developer = prefs.getBoolean("developer", ByteUtils.isDebugBuild());
            var counterLogs = prefs.getBoolean("counterLogs", false);
            menu.setGroupVisible(R.id.group_developer, developer);
            // The user group follows only the counterLogs preference, whatever the build type.
            menu.setGroupVisible(R.id.group_user, counterLogs);
            var item = menu.findItem(R.id.action_counter_logs);
            if (null != item) {
                // The item needs both the counterLogs preference and ByteUtils.isDebugBuild().
                item.setVisible(counterLogs && ByteUtils.isDebugBuild());
            }
            executor.execute(() -> {
                var repository = TransponderRepository.getInstance(this);
                var instance = repository.getAppInstance();
                // An empty string is shown when no app instance is stored yet.
                var transponderId = null != instance ? ByteUtils.bytesToHexGrouped(instance.getTransponderId()) : "";
                var counters = repository.getAllCounters();
                runOnUiThread(() -> {
                        var countersItem = menu.findItem(R.id.action_share_counter_logs);
                        if (null != countersItem) {
                            // The title shows the counter count, so 3 stored counters put 3 into
                            // the format; the item is enabled only when counterLogs is on and at
                            // least one counter exists.
                            countersItem.setTitle(String.format(getString(R.string.action_share_counter_logs_format), counters.size()));
                            countersItem.setEnabled(counterLogs && !counters.isEmpty());
                        }
                        TextView transponderIdView = findViewById(R.id.transponderIdView);
                        if (null != transponderIdView) {
                            transponderIdView.setText(transponderId);
                        }
                });
            });
            // The preference key comes from a string resource, not a literal like the other keys.
            var logsEnabled = prefs.getBoolean(getString(R.string.data_log_enabled), false);
            var datalogItem = menu.findItem(R.id.action_dev_showlog);
            // The listener is set or cleared only when the log item exists in the inflated menu.
            if (null != datalogItem) {
                datalogItem.setVisible(logsEnabled);
                if (logsEnabled) {
                    AppLog.setListener(cardListener);
                }
                else {
                    AppLog.setListener(null);
                }
            }
        }
    }

    @Override
    public void onTagEvent(Host.Event event, Bundle data) {
        AppLog.info(TAG, "onAction - " + event + ", " + data);
        if (null == chargeView) {
            var fragment = pagerAdapter.getFragment(pager.getCurrentItem());
            if (null != fragment) {
                var view = fragment.getView();
                // The view is kept only if the fragment's root view is a VertoChargeView, and only
                // then does this activity become its interaction listener.
                if (view instanceof VertoChargeView) {
                    chargeView = (VertoChargeView) view;
                    chargeView.setInteractionListener(this);
                }
            }
        }
        if (null != chargeView) {
            chargeView.onTagEvent(event, data);
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public boolean isChargeActive() {
        return null != chargeView && chargeView.isActive();
    }

    @Override
    public void onReset() {
        pager.setCurrentItem(0, false);
    }

    @Override
    public void onRenneTec(Counter counter) {
        // updateMenuState queues its counter read after this save on the same thread, so the
        // refreshed share title already counts this counter.
        executor.execute(() -> database.saveCounters(counter));
        updateMenuState();
    }

    /**
     * Each log event cancels the refresh still waiting and schedules a new one 100 ms later, so a
     * burst of calls less than 100 ms apart refreshes the list only once, after the last call.
     */
    private AppLog.Listener cardListener = () -> {
            handler.removeCallbacksAndMessages(null);
        // we will get many log requests in a row - avoid over-refreshing
            handler.postDelayed(()-> {
                runOnUiThread(() -> {
                    listAdapter.setItems(AppLog.getRecords());
                    listAdapter.notifyDataSetChanged();
                    // The list shows only while AppLog has records; it scrolls to the last
                    // position and then by a large offset so a tall last row ends fully in view.
                    recyclerView.setVisibility(listAdapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
                    recyclerView.scrollToPosition(listAdapter.getItemCount());
                    recyclerView.scrollBy(0, 99999);
                });
            }, 100);
    };

    /**
     * A missing state extra counts as STATE_OFF; STATE_ON calls Dialogs.dismissDialog, so a prompt
     * such as the one onResume shows for disabled NFC can close once NFC is on.
     */
    private class AdapterStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (NfcAdapter.ACTION_ADAPTER_STATE_CHANGED.equals(intent.getAction())) {
                int state = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF);
                Log.d("NfcAdapterBroadcastRecv", "state " + state + " (" + (NfcAdapter.STATE_ON == state) + ")");
                if (NfcAdapter.STATE_ON == state) {
                    Dialogs.dismissDialog();
                }
            }
        }
    }
}
