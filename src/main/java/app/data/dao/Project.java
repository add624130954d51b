/*
 * Holds a project identified by a key array fixed at construction, plus a row id and optional
 * public key, signature, private key and session key arrays that start as null. forKey builds an
 * unsaved Project with id 0, which is what isNew() tests for. Getters and setters pass the arrays
 * by reference.
 */
package app.data.dao;

import app.logic.ByteUtils;

public class Project {
    /**
     * Shared constant of sixteen zero bytes.
     */
    public static final byte[] ZERO_BLOCK = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};

    public Project(long id, byte[] key) {
        this.id = id;
        this.key = key;
    }

    /**
     * With id 0, isNew() stays true until setId is called.
     */
    public static Project forKey(byte[] key) {
        return new Project(0, key);
    }

    private long id;

    public byte[] getPublicKey() {
        return publicKey;
    }

    private byte[] publicKey = null;

    public byte[] getSignature() {
        return signature;
    }

    private byte[] signature = null;

    public byte[] getPrivateKey() {
        return privateKey;
    }

    public byte[] getSessionKey() {
        return sessionKey;
    }

    public void setPrivateKey(byte[] privateKey) {
        this.privateKey = privateKey;
    }

    public void setSessionKey(byte[] sessionKey) {
        this.sessionKey = sessionKey;
    }

    public void setPublicKey(byte[] publicKey) {
        this.publicKey = publicKey;
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }

    public void setId(long id) {
        this.id = id;
    }

    private byte[] privateKey = null;

    private byte[] sessionKey = null;

    public long getId() {
        return id;
    }

    public byte[] getKey() {
        return key;
    }

    /**
     * Set only by the constructor, and there is no setter, so the reference never changes.
     */
    private final byte[] key;

    public boolean isNew() {
        return id == 0;
    }

    @Override
    public String toString() {
        // Prints the id, key and publicKey in hex; the private key, session key and signature are
        // left out.
        return "Project " + id + " " + ByteUtils.bytesToHex(key) + " " + ByteUtils.bytesToHex(publicKey);
    }
}
