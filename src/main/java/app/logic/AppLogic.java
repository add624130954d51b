/*
 * Manages the device's activation and per-project key material, stored through a
 * TransponderRepository. activate generates a main key pair and a device ID, registers them with a
 * licence server by HTTP POST, stores the returned certificate chain as the instance state, and
 * provisions the zero-block project with the returned app ID and key. Later projects get an ID
 * built from a persisted counter and the device ID, a signed request chain and a session key pair.
 * updateProjectKey then decrypts their key, and getProjectKey diversifies it. Most methods read
 * appState, which is loaded at construction and stays null until activation succeeds.
 */
package app.logic;

import app.cert.Certificate;
import app.cert.CertChain;
import app.cert.CertPublicKey;
import app.cert.Crypto;
import app.data.dao.Instance;
import app.data.dao.Project;
import app.data.dao.StoredFile;

import android.content.ContentResolver;
import android.provider.Settings;
import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonWriter;
import android.util.Log;

import com.quarono.transponderapp.db.TransponderRepository;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.util.Arrays;

public class AppLogic {
    /**
     * volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed object.
     */
    private static volatile AppLogic instance;
    private final TransponderRepository database;
    /**
     * Persisted instance record. null means not yet activated, and methods that dereference it,
     * such as createProjectKey or getAppKey, then throw NullPointerException.
     */
    private Instance appState;

    public AppLogic(TransponderRepository database) {
        this.database = database;
        // Loads any stored instance, so an already activated device needs no second call to
        // activate.
        init();
    }

    private static byte[] deriveKey(byte[] key, byte[] diversification) {
        // Cuts the digest from Crypto.sha256 over key and diversification down to its first 16
        // bytes.
        return Arrays.copyOf(Crypto.sha256(key, diversification), 16);
    }

    private void logProjects() {
        Log.d("Logic", "Projects");
        for (Project existingProject : database.getAllProjects()) {
            Log.d("Logic", existingProject.toString());
        }
    }

    private byte[] buildDeviceId(byte[] androidId) {
        byte[] deviceId = new byte[8];
        // Keeps the first 8 bytes. A shorter ANDROID_ID leaves the tail zero, e.g. a 6-byte value
        // yields those 6 bytes followed by two zero bytes.
        System.arraycopy(androidId, 0, deviceId, 0, Math.min(deviceId.length, androidId.length));
        Log.d("Logic", "generateDeviceId " + ByteUtils.bytesToHex(androidId) + " -> " + ByteUtils.bytesToHex(deviceId));
        return deviceId;
    }

    private CertChain createSignedRequest(byte[] publicKey, CertPublicKey certPublicKey) {
        // Needs an activated state: the chain and the signing key come from appState, and the new
        // certificate is appended after the existing links.
        CertChain chain = CertChain.parse(appState.getMainCert());
        PrivateKey mainKey = Crypto.decodePrivateKey(appState.getMainKey());
        // The new TRANSPONDER_WORK certificate carries the given ID bytes and the session public
        // key, and is signed with the main private key.
        Certificate csr = new Certificate(Certificate.CertType.TRANSPONDER_WORK, publicKey, 0, certPublicKey, null);
        csr.sign(mainKey);
        chain.add(csr);
        return chain;
    }

    private void provisionProject(Project project, byte[] appId) {
        // A fresh session key pair per project. Its private half is kept so updateProjectKey can
        // later derive the shared AES key.
        KeyPair sessionKeys = Crypto.generateKeyPair();
        CertChain csr = createSignedRequest(appId, new CertPublicKey(sessionKeys.getPublic()));
        project.setPublicKey(appId);
        // The private-key field receives the serialized signed chain, not a key.
        project.setPrivateKey(csr.serialize());
        project.setSessionKey(Crypto.encodePrivateKey(sessionKeys.getPrivate()));
    }

    private byte[] readAndroidId(ContentResolver resolver) {
        String androidId = Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);
        Log.d("Logic", "ANDROID_ID=" + androidId);
        try {
            // Parse failures are logged and rethrown wrapped. activate calls this outside its try
            // block, so the exception reaches activate's caller instead of becoming a false
            // result.
            return ByteUtils.hexToBytes(androidId);
        } catch (Exception e) {
            Log.d("Logic", "Cannot parse ANDROID_ID " + androidId + ": " + e);
            throw new RuntimeException("Cannot get ANDROID_ID", e);
        }
    }

    public static AppLogic getInstance(TransponderRepository database) {
        // The unsynchronized check avoids locking once the instance exists, and the second check
        // stops two threads that both saw null from creating two instances. After creation, the
        // database argument is ignored.
        if (instance == null) {
            synchronized (AppLogic.class) {
                if (instance == null) {
                    instance = new AppLogic(database);
                }
            }
        }
        return instance;
    }

    // Lowest 7 bytes of the value, little-endian.
    private static byte[] longToBytes(long value) {
        byte[] result = new byte[7];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) value;
            value >>= 8;
        }
        return result;
    }

    public boolean activate(ContentResolver resolver, String appVersion) {
        // Activation is one-time: a loaded or earlier activated state makes a second call throw
        // rather than replace the keys.
        if (appState != null) {
            throw new RuntimeException("AppInstance already initialized");
        }

        // Main key pair: the public half is sent to the server, and the private half signs every
        // later project request.
        KeyPair keys = Crypto.generateKeyPair();

        Instance instance = new Instance();
        instance.setId(0);
        instance.setDeviceId(buildDeviceId(readAndroidId(resolver)));
        // Random 16-byte value that getAppKey later returns.
        instance.setTransponderId(Crypto.randomBytes(16));
        instance.setMainKey(Crypto.encodePrivateKey(keys.getPrivate()));

        try {
            // The system property licence.url overrides the built-in endpoint.
            URL url = new URL(System.getProperty("licence.url", "https://licences.example/api/transponder"));
            final HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("Accept", "application/lms-license-v0.4+json");
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(c.getOutputStream(), StandardCharsets.UTF_8));
            writer.beginObject();
            writer.name("appVersion").value(appVersion);
            writer.name("appPlatform").value("ANDROID");
            writer.name("deviceId").value(Base64.encodeToString(instance.getDeviceId(), Base64.NO_WRAP));
            writer.name("publicKey").value(Base64.encodeToString(Crypto.encodePublicKey(keys.getPublic()), Base64.NO_WRAP));
            writer.endObject();
            writer.close();
            // The body is fully written and closed before the response is read.
            c.connect();

            // Any other status returns false with nothing stored.
            if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {
                Long appNo = null;
                byte[] appId = null;
                byte[] appKey = null;
                byte[] appCertChain = null;

                JsonReader reader = new JsonReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
                reader.beginObject();
                while (reader.hasNext()) {
                    switch (reader.nextName()) {
                        case "appNo":
                            appNo = reader.nextLong();
                            break;
                        case "appId":
                            appId = Base64.decode(reader.nextString(), Base64.DEFAULT);
                            break;
                        case "appKey":
                            appKey = Base64.decode(reader.nextString(), Base64.DEFAULT);
                            break;
                        case "appCertChain":
                            appCertChain = Base64.decode(reader.nextString(), Base64.DEFAULT);
                            break;
                        default:
                            // Unknown fields are skipped, so extra server data does not break
                            // parsing.
                            reader.skipValue();
                            break;
                    }
                }
                reader.endObject();
                reader.close();
                // All four fields are required. If any is missing, nothing is saved and the device
                // stays unactivated.
                if (appNo == null || appId == null || appKey == null || appCertChain == null) {
                    Log.e("Logic", "Cannot activate - missing information");
                    return false;
                }
                instance.setMainCert(appCertChain);
                instance.setLastAppId(appNo);
                // The state must be saved and assigned before provisionProject, because
                // createSignedRequest reads the main certificate and key from appState.
                database.saveInstance(instance);
                this.appState = instance;
                // The zero-block project takes the server's app ID and uses appKey directly as its
                // signature, so it needs no updateProjectKey step.
                Project zeroProject = Project.forKey(Project.ZERO_BLOCK);
                provisionProject(zeroProject, appId);
                zeroProject.setSignature(appKey);
                database.saveProject(zeroProject);
                Log.e("Logic", "Activated with " + appNo + " " + ByteUtils.bytesToHex(appId) + " " + ByteUtils.bytesToHex(appCertChain));
            } else {
                return false;
            }
        } catch (Exception e) {
            Log.e("Logic", "Cannot activate", e);
            return false;
        }
        logProjects();
        return true;
    }

    public void deleteFile(Project project, byte fileNo) {
        StoredFile file = database.getFile(project, fileNo);
        if (file != null) {
            database.deleteFile(file);
        }
    }

    public void deleteProject(Project project) {
        database.deleteProject(project);
    }

    public void createProjectKey(Project project) {
        if (project.getPublicKey() == null) {
            // The counter is incremented and saved before the ID is built, so each call uses a new
            // number even if provisioning then fails.
            long appNo = appState.getLastAppId();
            appNo++;
            appState.setLastAppId(appNo);
            database.saveInstance(appState);

            byte[] appId = new byte[16];

            // ID layout: bytes 0-6 hold the counter little-endian, bytes 7-14 the device ID, and
            // byte 15 stays zero. e.g. counter 5 gives 05 then six 00 bytes, then the 8 device
            // bytes, then 00.
            System.arraycopy(longToBytes(appNo), 0, appId, 0, 7);
            System.arraycopy(appState.getDeviceId(), 0, appId, 7, 8);
            // Only the project object is updated here; this method does not save it.
            provisionProject(project, appId);
        }
    }

    public Project getProject(byte[] projectId) {
        // Needs activation. Returns the stored project, or a new unsaved one for that key.
        if (appState == null) {
            throw new RuntimeException("App not initialized");
        }
        Project existingProject = database.getProjectById(projectId);
        if (existingProject == null) {
            return Project.forKey(projectId);
        } else {
            return existingProject;
        }
    }

    public byte[] getFile(Project project, byte fileNo) {
        StoredFile file = database.getFile(project, fileNo);
        Log.d("Logic", "getFile " + fileNo + " " + ByteUtils.bytesToHex(file == null ? null : file.getContent()));
        // null when no file exists for that project and number.
        return file == null ? null : file.getContent();
    }

    public byte[] getProjectKey(Project project, byte[] diversification) {
        // The signature is the key set at activation or by updateProjectKey, and deriveKey turns
        // it into a 16-byte key per diversification value.
        return deriveKey(project.getSignature(), diversification);
    }

    public byte[] getAppKey() {
        // Returns the random 16-byte transponder ID set during activation, so an activated state
        // is required.
        return appState.getTransponderId();
    }

    public boolean isActivated() {
        return appState != null;
    }

    public void init() {
        // Stays null when no instance is stored.
        appState = database.getAppInstance();
        logProjects();
    }

    public void saveFile(Project project, byte fileNo, byte[] content) {
        Log.d("Logic", "saveFile " + fileNo + " " + ByteUtils.bytesToHex(content));
        StoredFile file = database.getFile(project, fileNo);
        // Upsert: reuses the stored row for this project and number, or else creates one.
        if (file == null) {
            file = new StoredFile(project, fileNo);
        }
        file.setContent(content);
        database.saveFile(file);
    }

    public void updateProjectKey(Project project, byte[] cert, byte[] encKey) {
        // Needs a provisioned project: its session private key pairs with the public key of the
        // chain's last certificate in Crypto.deriveSessionKeys.
        PrivateKey privateKey = Crypto.decodePrivateKey(project.getSessionKey());
        CertChain chain = CertChain.parse(cert);
        CertPublicKey otherPublicKey = chain.getLast().getPublicKey();
        // The decrypted encKey becomes the project's signature, which getProjectKey then
        // diversifies.
        project.setSignature(Crypto.aesEcbDecrypt(Crypto.deriveSessionKeys(otherPublicKey.toPublicKey(), privateKey).aesKey, encKey));
        database.saveProject(project);
        logProjects();
    }
}
