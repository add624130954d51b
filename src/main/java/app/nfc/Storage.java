/*
 * Reads and writes everything through TransponderRepository. loadProjectFiles and loadLockFiles
 * yield the byte arrays that Command.buildCommand takes, and loadFileList yields the list that
 * Files.buildFileCommand takes. applyResponse checks a reply and then overwrites the stored
 * project and lock files with the ones it carries. The project file is keyed by project alone, so
 * every lock of a project shares it; the lock file is keyed by project and lock id.
 */
package app.nfc;

import app.cert.Crypto;
import app.data.dao.Project;
import app.data.dao.StoredFile;
import app.data.dao.VertoFile;
import app.logic.PacketBuffer;

import com.quarono.transponderapp.db.TransponderRepository;

import java.util.ArrayList;
import java.util.List;

/**
 * The files of lock sessions: those received over card emulation (file numbers 0 to 5 of every
 * project) and, in verto_files, the project file (lock id "", type 1) and the lock file (type 2)
 * that a lock hands back in its reply to a file command:
 * [designator, version, command | 0x80, result, parameters, bolt, project file length (16-bit LE),
 * project file, lock file length, lock file, HMAC trailer].
 */
public class Storage {
    private static final byte PROJECT_FILE = 1;
    private static final byte LOCK_FILE = 2;

    private final TransponderRepository repository;

    public Storage(TransponderRepository repository) {
        this.repository = repository;
    }

    private byte[] load(String projectId, String lockId, byte type) {
        VertoFile file = repository.getVertoFile(projectId, lockId, type);
        // A missing row, or a row without content, yields an empty array, so a command can still
        // be built with a zero-length file.
        return file == null || file.getContent() == null ? new byte[0] : file.getContent();
    }

    private void save(String projectId, String lockId, byte type, byte[] content) {
        // The row is looked up first, so a save replaces the content of the existing row instead
        // of adding a second row for the same project, lock and type.
        VertoFile file = repository.getVertoFile(projectId, lockId, type);
        if (file == null) {
            file = new VertoFile(projectId, lockId, type, content);
        }
        file.setContent(content);
        repository.saveVertoFile(file);
    }

    public byte[] loadProjectFiles(String projectId) {
        return load(projectId, "", PROJECT_FILE);
    }

    public byte[] loadLockFiles(String projectId, String lockId) {
        return load(projectId, lockId, LOCK_FILE);
    }

    public List<StoredFile> loadFileList() {
        List<StoredFile> files = new ArrayList<>();
        for (Project project : repository.getAllProjects()) {
            // Only file numbers 0 to 5 are read. A missing file, or one without content, is
            // skipped, so the list may be empty.
            for (byte fileNo = 0; fileNo < 6; fileNo++) {
                StoredFile file = repository.getFile(project, fileNo);
                if (file != null && file.getContent() != null) {
                    files.add(file);
                }
            }
        }
        return files;
    }

    /** Takes the reply to file command mode into status and keeps its files; true on success. */
    public boolean applyResponse(byte[] response, byte mode, Status status) {
        // 42 bytes is the smallest valid reply: six header bytes, two 16-bit lengths and the
        // 32-byte trailer. The command byte must echo the requested one with bit 7 set; for
        // example, 0x83 answers mode 0x03.
        if (response.length < 42 || response[0] != status.designator || response[2] != (byte) (mode | 0x80)
                || !Crypto.verifyHmacTrailer(status.sessionKey(), response)) {
            status.errorCode = ErrorCode.REPLY_ISSUE.code;
            return false;
        }
        // Skips the designator, version and command bytes.
        PacketBuffer pb = PacketBuffer.wrap(response).setPosition(3);
        status.errorCode = pb.getByte();
        int params = pb.getByte();
        status.mode = (byte) (params & 0x03);
        status.flagged = (params & 0x80) != 0;
        status.bolt = (byte) (pb.getByte() & 0x03);
        // Mode, flag and bolt are filled even for an error reply, but no file is saved.
        if (status.errorCode >= 0x10) {
            return false;
        }
        // Both files are saved under status.projectId and status.lockId, so the caller must set
        // these before calling.
        save(status.projectId, "", PROJECT_FILE, pb.readBytes(pb.getShort()));
        save(status.projectId, status.lockId, LOCK_FILE, pb.readBytes(pb.getShort()));
        return true;
    }
}
