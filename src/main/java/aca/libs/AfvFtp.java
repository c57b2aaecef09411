/*
 * Wraps one CkFtp2 session and turns each false return from the client into a checked exception
 * carrying lastErrorText. Callers construct an instance, call connect, use changeDir, getFile and
 * setFile as needed, and finally call disconnect. All calls act on the same _ftp connection and
 * its current remote directory.
 */
package aca.libs;

import com.chilkatsoft.CkFtp2;

public class AfvFtp {
    private final CkFtp2 _ftp;

    static {
        ChilkatLoad.load();
    }

    public AfvFtp() {
        _ftp = new CkFtp2();
        _ftp.UnlockComponent("CHILKAT_UNLOCK_CODE");
    }

    public void connect(String hostName, int port, String userName, String password, boolean passiveMode) throws AfvFtpConnectException {
        _ftp.put_Hostname(hostName);
        _ftp.put_Port(port);
        _ftp.put_Username(userName);
        _ftp.put_Password(password);
        _ftp.put_Passive(passiveMode);
        // Passive mode and using the host address for passive data connections are switched on or
        // off together.
        _ftp.put_PassiveUseHostAddr(passiveMode);

        // Connection settings are applied to _ftp before Connect, which uses them. A failure is
        // raised with the client's last error text.
        if (!_ftp.Connect()) {
            throw new AfvFtpConnectException(_ftp.lastErrorText());
        }
    }

    /**
     * If changing into remotedir fails, the method tries to create it and change again. It throws
     * if either the creation or the second change fails.
     */
    public void changeDir(String remotedir) throws AfvFtpChangeDirException {
        if (!_ftp.ChangeRemoteDir(remotedir)) {
            if (_ftp.CreateRemoteDir(remotedir)) {
                if (!_ftp.ChangeRemoteDir(remotedir)) {
                    throw new AfvFtpChangeDirException(_ftp.lastErrorText());
                }
            } else {
                throw new AfvFtpChangeDirException(_ftp.lastErrorText());
            }
        }
    }

    public void getFile(String remoteFilename, String localPath) throws AfvFtpGetFileException {
        if (!_ftp.GetFile(remoteFilename, localPath)) {
            throw new AfvFtpGetFileException(_ftp.lastErrorText());
        }
    }

    /**
     * The argument order is local then remote, the reverse of getFile, which takes the remote name
     * first.
     */
    public void setFile(String localFilename, String remoteFilename) throws AfvFtpPutFileException {
        if (!_ftp.PutFile(localFilename, remoteFilename)) {
            throw new AfvFtpPutFileException(_ftp.lastErrorText());
        }
    }

    public void disconnect() throws AfvDisconnectException {
        if (!_ftp.Disconnect()) {
           throw new AfvDisconnectException(_ftp.lastErrorText());
        }
    }

    /**
     * These exception types are inner, non-static classes, so each instance is created through an
     * enclosing AfvFtp.
     */
    public class AfvFtpConnectException extends Exception {
        private static final long serialVersionUID = 1L;

        public AfvFtpConnectException(String msg) {
            super(msg);
        }
    }

    public class AfvFtpChangeDirException extends Exception {
        private static final long serialVersionUID = 1L;

        public AfvFtpChangeDirException(String msg) {
            super(msg);
        }
    }

    public class AfvFtpGetFileException extends Exception {
        private static final long serialVersionUID = 1L;

        public AfvFtpGetFileException(String msg) {
            super(msg);
        }
    }

    public class AfvFtpPutFileException extends Exception {
        private static final long serialVersionUID = 1L;

        public AfvFtpPutFileException(String msg) {
            super(msg);
        }
    }

    public class AfvDisconnectException extends Exception {
        private static final long serialVersionUID = 1L;

        public AfvDisconnectException(String msg) {
            super(msg);
        }
    }
}
