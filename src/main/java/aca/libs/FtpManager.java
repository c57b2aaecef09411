/*
 * Declares the operations of an FTP client: connecting, logging in, passive mode, changing the
 * remote directory, moving files each way, renaming, deleting and listing remote files. It also
 * holds shared constants: integer message codes and string keys meant for a Handler, plus a zip
 * file pattern.
 */
package aca.libs;

import java.util.List;

public interface FtpManager {

    /** Mensagens a serem exibidas pelo Handler. **/
    final static public int MSG_RECEIVING = 0x7010;
    /**
     * The message codes are distinct values spaced 0x5 apart, from 0x7010 to 0x7025, so a receiver
     * can switch on them.
     */
    final static public int MSG_SENDING = 0x7015;
    final static public int MSG_CLEAR_VALUES = 0x7020;
    final static public int MSG_FILE_SIZE = 0x7025;

    /** Chaves utilizadas pelo Handler. **/
    final static public String BYTES_RECEIVE = "BYTES_RECEIVE";
    /**
     * Each key string equals its own constant's name.
     */
    final static public String BYTES_SENDING = "BYTES_SENDING";
    final static public String TRANSFER_RECEIVE = "TRANSFER_RECEIVE";
    final static public String TRANSFER_SENDING = "TRANSFER_SENDING";
    final static public String FILE_SIZE = "FILE_SIZE";

    /** Padrões de arquivos. **/
    final static public String PATTERN_ZIP = "*.zip";

    /** ===================================================
     * 				Métodos de Conexão
     * ===================================================  **/
    public void disconnect() throws Exception;
    public void disconnectAndLogout() throws Exception;
    public void connect(final String hostname, final int port) throws Exception;
    public void login(final String user, final String password) throws Exception;
    public void setPassiveMode(final boolean paciveMode) throws Exception;

    /** ===================================================
     * 				Métodos de Diretórios
     * ===================================================  **/
    public void changeDir(final String dir) throws Exception;

    /** ===================================================
     * 				Métodos de Arquivos
     * ===================================================  **/
    public void getFile(final String locFile, final String remotFile) throws Exception;
    /**
     * As in getFile, the local path comes first and the remote path second.
     */
    public void putFile(final String locFile, final String remotFile) throws Exception;
    /**
     * Each argument carries a directory together with a file name, one for the source and one for
     * the target.
     */
    public void rename(final String dirFromAndFromFileRen, final String dirToAndToFileRen) throws Exception;
    public void deleteFile(final String strRemoteFile) throws Exception;

    /** ===================================================
     * 				Métodos de Listar Arquivos
     * ===================================================  **/
    public List<String> listAllFiles() throws Exception;
    public List<String> listOnlyZipFiles() throws Exception;
    public List<String> listFilesByExtension(final String ext) throws Exception;
}
