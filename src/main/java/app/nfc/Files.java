/*
 * Sizes the packet from the file list, writes the header and then each file, and signs the result
 * with Command.sign.
 */
package app.nfc;

import app.data.dao.StoredFile;
import app.logic.PacketBuffer;

import java.util.List;

/**
 * Builds command 0x04: the number of files, then each file as its number, a 16-bit
 * little-endian length and its bytes, signed with the session key.
 */
public abstract class Files {
    public static byte[] buildFileCommand(List<StoredFile> files, Status status) {
        // Four header bytes, then three bytes per file. Files of 5 and 7 bytes give a 22-byte body
        // before the 32-byte trailer.
        int size = 4;
        for (StoredFile file : files) {
            size += 3 + file.getContent().length;
        }
        PacketBuffer pb = PacketBuffer.allocate(size);
        // The file count fills one byte, so the list must hold at most 255 files.
        pb.putByte(status.designator).putByte(status.function).putByte(0x04).putByte(files.size());
        for (StoredFile file : files) {
            pb.putByte(file.getFileNo()).putShort(file.getContent().length).putBytes(file.getContent());
        }
        return Command.sign(pb.getData(), status);
    }
}
