/*
 * Starts an in-process SFTP server for the tests and points the library's SFTP settings at it. The
 * constructor reads the device public key from CasApiSetting row 15, so
 * EncryptionManager.generateDeviceKeyPair must have run first. It then starts sshd with that key
 * as the only accepted login and writes host, port and user into SConf. close stops the server.
 * The two assertion helpers let tests confirm that client sessions ended and that a failure came
 * from the licence check.
 */
package com.zaldedor.cas.utils;

import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.configuration.SConf;
import com.zaldedor.cas.license.LicenseUtils;
import com.zaldedor.cas.orm.entity.internal.CasApiSetting;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.security.PublicKey;
import java.util.Collections;

import org.apache.sshd.common.config.keys.AuthorizedKeyEntry;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * The SFTP server of the tests: Apache MINA SSHD on 127.0.0.1 and a free port, serving the folder
 * root as the user's home. It lets the user in with the device's public key (cas_apisetting 15,
 * the key that provisioning hands to the server) and points the settings at itself.
 * There is no licence, so transfers stop at its SYNC_SFTP_HOME.
 */
public class LocalSftpServer implements Closeable {

    /**
     * The same constant is both the name the authenticator accepts and the value written to
     * SYNC_SFTP_USER, so the two always agree.
     */
    public static final String USER = "device";

    private final SshServer sshd;

    public LocalSftpServer(File root) throws Exception {
        // The key is read once, here. If a test generates a new device key pair later, the server
        // still expects this one.
        String deviceKey = CASConf.getDbHelper().getSimpleDao(CasApiSetting.class).queryForId(15).getValue();
        // Two signed BouncyCastle builds are on the test class path, the library's and the newer one
        // that Robolectric brings and sshd looks for; a package may come from one of them only, so
        // the library's RSA classes load first.
        Class.forName("org.bouncycastle.crypto.params.RSAKeyParameters");
        // sshd finds its security providers by class name through the context class loader: give
        // it its own while it sets up (the library's BouncyCastle needs the usual one back), and
        // leave out the library's BouncyCastle provider, which is too old for it.
        System.setProperty("org.apache.sshd.security.provider.BC.enabled", "false");
        // The current loader is saved so that the finally block can restore it even when startup
        // throws.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(SshServer.class.getClassLoader());
        try {
            // The authorized_keys line is parsed into a PublicKey once, and the authenticator
            // compares every offered key against it.
            final PublicKey key = AuthorizedKeyEntry.parseAuthorizedKeyEntry(deviceKey)
                    .resolvePublicKey(null, Collections.<String, String>emptyMap(), null);
            sshd = SshServer.setUpDefaultServer();
            sshd.setHost("127.0.0.1");
            sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
            // Every user's home is the given root, so the paths a client sends resolve inside that
            // folder.
            sshd.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
            sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
            // Both the user name and the key must match. Any other user or key is refused.
            sshd.setPublickeyAuthenticator((user, offered, session) -> USER.equals(user) && KeyUtils.compareKeys(key, offered));
            sshd.start();
        } finally {
            // This must run on failure too, because the library's BouncyCastle needs the usual
            // loader back.
            Thread.currentThread().setContextClassLoader(loader);
        }

        SConf.set("SYNC_PRIMARY_SERVER_SFTP_IP", "127.0.0.1", SConf.ACCESS_ADMIN);
        // The port is read only after start, when sshd has bound it.
        SConf.set("SYNC_PRIMARY_SERVER_SFTP_PORT", String.valueOf(sshd.getPort()), SConf.ACCESS_ADMIN);
        SConf.set("SYNC_SFTP_USER", USER, SConf.ACCESS_ADMIN);
    }

    @Override
    public void close() throws IOException {
        // Passing true stops the server immediately instead of waiting for sessions to close.
        sshd.stop(true);
    }

    /** Fails unless every client's session has ended within a few seconds. */
    public void assertNoOpenSession() throws InterruptedException {
        // Sessions may still be closing after the client disconnects, so the loop polls every 20
        // ms for up to 5000 ms.
        long end = System.currentTimeMillis() + 5000;
        while (!sshd.getActiveSessions().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // The check is repeated because the loop also ends when time runs out.
        if (!sshd.getActiveSessions().isEmpty()) {
            throw new AssertionError(sshd.getActiveSessions().size() + " session(s) left open");
        }
    }

    /** Fails unless the exception's chain began in the licence check. */
    public static void assertRefusedAtTheLicence(Throwable e) {
        // Every exception in the cause chain is searched, because the frame from LicenseUtils may
        // sit in a wrapped cause.
        for (Throwable t = e; t != null; t = t.getCause()) {
            for (StackTraceElement frame : t.getStackTrace()) {
                // Matching is on the exact class name, so frames from LicenseUtils' nested classes
                // (named with a $ suffix) do not count.
                if (frame.getClassName().equals(LicenseUtils.class.getName())) {
                    return;
                }
            }
        }
        // The original exception is attached as the cause, so a failing test shows where it
        // actually came from.
        throw new AssertionError("not refused at the licence", e);
    }
}
