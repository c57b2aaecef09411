/*
 * Holds one named set of POP and SMTP mail settings as an immutable value. The outer class only
 * nests it. Each setting goes in once through the constructor and is read back through its getter,
 * with no check or conversion between the two.
 */
package aca.libs.ui;

/**
 * Holds the mail exchange configuration that AfvPopSmtpDlg offers and runs.
 */
public class AfvCommActivity {

    /**
     * Every field is final and assigned once in the constructor, so an instance never changes
     * after it is built and can be shared freely. Nothing is validated: null strings, empty
     * strings and any port number are stored exactly as passed.
     */
    public static class PopSmtpConfigurations {
        private final String _description;
        private final String _popServer;
        private final int _popPort;
        private final String _popUser;
        private final String _popPass;
        private final boolean _popSsl;
        private final boolean _popTls;
        private final String _smtpServer;
        private final int _smtpPort;
        private final String _smtpUser;
        private final String _smtpPass;
        private final boolean _smtpAuth;
        private final boolean _smtpSsl;
        private final boolean _smtpTls;
        private final boolean _debug;
        private final String _folderAttach;
        private final String _folderAttachBoxMaster;
        private final String _emailDestination;

        /**
         * The eighteen parameters follow the field order: description, then the six POP settings,
         * then the seven SMTP settings, then debug, the two attachment folders and the destination
         * address. SSL and TLS are separate flags on each side, and nothing stops both being true.
         */
        public PopSmtpConfigurations(String description,
                String popServer, int popPort, String popUser, String popPass, boolean popSsl, boolean popTls,
                String smtpServer, int smtpPort, String smtpUser, String smtpPass, boolean smtpAuth, boolean smtpSsl, boolean smtpTls,
                boolean debug, String folderAttach, String folderAttachBoxMaster, String emailDestination) {
            _description = description;
            _popServer = popServer;
            _popPort = popPort;
            _popUser = popUser;
            _popPass = popPass;
            _popSsl = popSsl;
            _popTls = popTls;
            _smtpServer = smtpServer;
            _smtpPort = smtpPort;
            _smtpUser = smtpUser;
            _smtpPass = smtpPass;
            _smtpAuth = smtpAuth;
            _smtpSsl = smtpSsl;
            _smtpTls = smtpTls;
            _debug = debug;
            _folderAttach = folderAttach;
            _folderAttachBoxMaster = folderAttachBoxMaster;
            _emailDestination = emailDestination;
        }

        /**
         * Each getter returns its stored value unchanged; a null passed to the constructor comes
         * back as null.
         */
        public String getDescription() { return _description; }
        public String getPopServer() { return _popServer; }
        public int getPopPort() { return _popPort; }
        public String getPopUser() { return _popUser; }
        public String getPopPass() { return _popPass; }
        public boolean isPopSsl() { return _popSsl; }
        public boolean isPopTls() { return _popTls; }
        public String getSmtpServer() { return _smtpServer; }
        public int getSmtpPort() { return _smtpPort; }
        public String getSmtpUser() { return _smtpUser; }
        public String getSmtpPass() { return _smtpPass; }
        public boolean isSmtpAuth() { return _smtpAuth; }
        public boolean isSmtpSsl() { return _smtpSsl; }
        public boolean isSmtpTls() { return _smtpTls; }
        public boolean isDebug() { return _debug; }
        public String getFolderAttach() { return _folderAttach; }
        public String getFolderAttachBoxMaster() { return _folderAttachBoxMaster; }
        public String getEmailDestination() { return _emailDestination; }
    }
}
