/*
 * Wraps a Chilkat CkFtp2 session as an FtpManager, and turns each failed or throwing library call
 * into an exception built by AfvFtpFactoryException from a numeric code and the library's last
 * error text. The component is unlocked in the constructor. A caller then connects, logs in, works
 * on remote files and disconnects, in that order. Every method acts on the one inherited session,
 * so the current remote directory, list pattern and directory cache carry over from call to call.
 * Downloads and uploads run asynchronously inside the library while the calling thread polls once
 * a second and posts progress to the Android Handler given at construction.
 */
package aca.libs;

import aca.libs.stringutils.StringUtils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.chilkatsoft.CkFtp2;
import com.chilkatsoft.CkString;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FtpMgrNew extends CkFtp2 implements FtpManager {

    /**
     * Receives transfer progress and the start and end messages. It may be null: every send checks
     * for null first, and transfers then run without reports.
     */
    private Handler _hMessageReporter;

    static {
        // Runs once when the class is loaded, before any constructor reaches the inherited CkFtp2
        // calls.
        ChilkatLoad.load();
    }

    /**
     * Unlocking runs before the handler is stored. If it fails, the exception leaves no instance
     * behind.
     */
    public FtpMgrNew(Handler hMessagesReceiver) throws Exception {
        init();
        this._hMessageReporter = hMessagesReceiver;
    }

    private void init() throws Exception {
        // Code 1000 means the unlock call was refused; 1001 means the component still reports
        // itself locked afterwards.
        if( !UnlockComponent("YOUR_CHILKAT_UNLOCK_CODE") )
            throw AfvFtpFactoryException.create(1000,super.lastErrorText());
        if( !IsUnlocked())
            throw AfvFtpFactoryException.create(1001,super.lastErrorText());
    }

    // Init connection
    public void connect(String strDestinationIp,int port) throws Exception {
        // Opens the control connection only, so login() must be called next. A failure is reported
        // with the library's ConnectFailReason as its code.
        try{
            super.ClearSessionLog();
            super.put_Hostname(strDestinationIp);
            super.put_Port(port);
            super.put_AutoFix(true);
            super.put_AutoXcrc(true);
            super.put_ConnectTimeout(100);
            super.put_VerboseLogging(isDebug());
            if( !super.ConnectOnly() )
                throw AfvFtpFactoryException.create(super.get_ConnectFailReason(),super.lastErrorText());
        }catch(Exception ex){
            // Exceptions already made by the factory pass through unchanged. Any other exception
            // is rewrapped with ConnectFailReason and the last error text, and the other catch
            // blocks that test for AfvFtpException use the same rule.
            throw ex instanceof AfvFtpFactoryException.AfvFtpException ? ex : AfvFtpFactoryException.create(super.get_ConnectFailReason(),super.lastErrorText());
        }
    }

    private boolean isDebug() {
        return false;
    }

    // Close connection
    public void disconnectAndLogout() throws Exception {
        disconnect();
    }

    public void disconnect() throws Exception {
        try{
            // Disconnect is only called while connected, so calling this before connect() or a
            // second time does nothing.
            if( super.get_IsConnected() )
                super.Disconnect();
        }catch(Exception ex){
            throw AfvFtpFactoryException.create(super.get_ConnectFailReason(),super.lastErrorText());
        }
    }

    // Login with username and password
    public void login(String strUserName,String strPassword) throws Exception {
        try{
            super.put_Username(strUserName);
            super.put_Password(strPassword);
            // Works only on a connection opened by connect(). A rejected login throws code 1002.
            if( !super.LoginAfterConnectOnly() )
                throw AfvFtpFactoryException.create(1002,super.lastErrorText());
        }catch(Exception ex){
            throw ex instanceof AfvFtpFactoryException.AfvFtpException ? ex : AfvFtpFactoryException.create(super.get_ConnectFailReason(),super.lastErrorText());
        }
    }

    public void setPassiveMode(boolean passiveMode) throws Exception {
        try{
            // Both flags are always switched together.
            super.put_Passive(passiveMode);
            super.put_PassiveUseHostAddr(passiveMode);
        }catch(Exception ex){
            throw AfvFtpFactoryException.create(super.get_ConnectFailReason(),super.lastErrorText());
        }
    }

    public void setAuthTls(boolean authTls) throws Exception {
        try{
            super.put_AuthTls(authTls);
        }catch(Exception ex){
            throw AfvFtpFactoryException.create(super.get_ConnectFailReason(),super.lastErrorText());
        }
    }

    public void setSsl(boolean ssl) throws Exception {
        try{
            super.put_Ssl(ssl);
        }catch(Exception ex){
            throw AfvFtpFactoryException.create(super.get_ConnectFailReason(),super.lastErrorText());
        }
    }


    // Delete file
    public void deleteFile(String strRemotePath) throws Exception {
        try{
            // A refused delete throws code 1003.
            if( !super.DeleteRemoteFile( strRemotePath ) )
                throw AfvFtpFactoryException.create(1003,super.lastErrorText());
        }catch(Exception ex){
            throw ex instanceof AfvFtpFactoryException.AfvFtpException ? ex : AfvFtpFactoryException.create(super.get_ConnectFailReason(),super.lastErrorText());
        }
    }

    // Change dir
    public void changeDir(String strDir) throws Exception {
        try {
            // Moving to the parent first means strDir is resolved against the parent of the
            // current directory: from /a/b, changeDir("c") ends in /a/c. A directory that does not
            // exist there is created (failure code 1005) and then entered (failure code 1004).
            if (!super.ChangeRemoteDir("..")) {
                throw AfvFtpFactoryException.create(1004, super.lastErrorText());
            }
            boolean changeDiretorySucess = super.ChangeRemoteDir(strDir);
            if (!changeDiretorySucess) {
                if (!super.CreateRemoteDir(strDir)){
                    throw AfvFtpFactoryException.create(1005, super.lastErrorText());
                }

                if (!super.ChangeRemoteDir(strDir)) {
                    throw AfvFtpFactoryException.create(1004, super.lastErrorText());
                }
            }
            }catch(Exception ex){
                throw ex instanceof AfvFtpFactoryException.AfvFtpException ? ex : AfvFtpFactoryException.create(super.get_ConnectFailReason(),super.lastErrorText());
            }
    }

    // Rename file
    public void rename(String strRemotePathFromName,String strRemotePathToName) throws Exception {
        try{
            // A refused rename throws code 1006.
            if( !super.RenameRemoteFile(strRemotePathFromName, strRemotePathToName ) )
                throw AfvFtpFactoryException.create(1006,super.lastErrorText());
        }catch(Exception ex){
            throw ex instanceof AfvFtpFactoryException.AfvFtpException ? ex : AfvFtpFactoryException.create(super.get_ConnectFailReason(),super.lastErrorText());
        }
    }

    // Filter type files
    protected void filterTypeFiles() throws Exception {
        try{
            // Clearing the cache makes the next count or listing read the server again under the
            // new pattern instead of reusing the previous listing.
            super.ClearDirCache();
            super.put_ListPattern("*.zip");
        }catch(Exception ex){
            throw AfvFtpFactoryException.create(super.get_ConnectFailReason(),super.lastErrorText());
        }
    }

    // Get number of files
    protected int getNumberOfFiles() throws Exception {
        try{
            // Counts the entries of the listing under the current pattern. Indexes 0 to count
            // minus 1 are valid for isDiretory.
            return super.get_NumFilesAndDirs();
        }catch(Exception ex){
            throw AfvFtpFactoryException.create(super.get_ConnectFailReason(),super.lastErrorText());
        }
    }

    protected boolean isDiretory(int i) throws Exception {
        try{
            return super.GetIsDirectory(i);
        }catch(Exception ex){
            throw AfvFtpFactoryException.create(super.get_ConnectFailReason(),super.lastErrorText());
        }
    }

    public String getLocalIpAddress() {
        // Exceptions are logged, not thrown. When not connected or on failure, the CkString is
        // returned as created, with no address filled in.
        CkString ckCurrentIPAddres = new CkString();
        try {
            if( super.get_IsConnected() )
                super.get_ClientIpAddress(ckCurrentIPAddres);
        } catch (Exception ex) {
            Sys.addLog(ex);
        }
        return ckCurrentIPAddres.getString();
    }

    // Get list of files
    public java.util.List<String> listOnlyZipFiles() throws Exception {
        return list("*.zip");
    }

    // Get list of files
    public java.util.List<String> listFilesByExtension(String strExtension) throws Exception {
        // strExtension is a list pattern such as "*.txt", not a bare extension. It is matched as
        // given and then in upper case.
        return list(strExtension);
    }

    // Get list of files
    public java.util.List<String> listAllFiles() throws Exception {
        // An empty pattern makes list() use "*" in a single pass.
        return list("");
    }

    /**
     * Returns file names only, with directories excluded and each name at most once; files found
     * in the first pass come first.
     */
    private List<String> list(String strExtension) throws Exception {
        List<String> arrayFiles = new ArrayList<String>();
        try{
            super.ClearDirCache();
            // Runs up to two passes: the first with the pattern as given, the second with its
            // upper-case form, so "*.zip" also finds "REPORT.ZIP". With an empty pattern the loop
            // uses "*" and stops after one pass.
            for(int i = 0;i<2;i++){
                boolean isConsiderPattern = StringUtils.isNotEmpty(strExtension);
                super.put_ListPattern( !isConsiderPattern ? "*" : i==0 ? strExtension : strExtension.toUpperCase());
                int iNumberFiles = super.get_NumFilesAndDirs();
                // A negative count means the listing itself failed, and it throws code 1007.
                if( iNumberFiles < 0 )
                    throw AfvFtpFactoryException.create(1007,super.lastErrorText());
                else if( iNumberFiles > 0 ){
                    for(int iFile = 0 ;iFile < iNumberFiles;iFile++){
                        if( !super.GetIsDirectory(iFile)){
                            String strFile = super.getFilename(iFile);
                            // A name matched by both passes, for instance when the pattern has no
                            // letters, is added only once.
                            if( !arrayFiles.contains(strFile) )
                                arrayFiles.add(strFile);
                        }
                    }
                }
                if( !isConsiderPattern )
                    break;
            }
        }catch(Exception ex){
            throw ex instanceof AfvFtpFactoryException.AfvFtpException ? ex : AfvFtpFactoryException.create(super.get_ConnectFailReason(),super.lastErrorText());
        }
        return arrayFiles;
    }

    // Get file
    public void getFile(String strDestinationLocalFile,String strFileNameRemote) throws Exception {
        try {

            // Message 28704 is sent here at the start and again in finally, each time only if one
            // is not already queued.
            if ( _hMessageReporter != null && !_hMessageReporter.hasMessages(28704) )
                _hMessageReporter.sendEmptyMessage(28704);

            // The remote size is read once, before the transfer, and repeated in every progress
            // message.
            long fileSize = super.GetSizeByName(strFileNameRemote);

            // A transfer that cannot start throws code 1008; one that finishes unsuccessfully
            // throws 1009.
            if( super.AsyncGetFileStart(strFileNameRemote,strDestinationLocalFile) ) {
                while(!super.get_AsyncFinished()){
                    // A progress message is posted only if the previous one is no longer queued,
                    // so a slow handler never backs up with stale progress; the loop still polls
                    // every 1000 ms.
                    if( _hMessageReporter != null && !_hMessageReporter.hasMessages(28688) ){
                        Bundle dataBundle = new Bundle();
                        // The message object is the remote name. The Bundle carries the bytes
                        // received so far, the current rate and the size read above.
                        Message msg = _hMessageReporter.obtainMessage(28688,strFileNameRemote);
                        dataBundle.putLong("BYTES_RECEIVE",super.get_AsyncBytesReceived());
                        dataBundle.putInt("TRANSFER_RECEIVE",super.get_DownloadTransferRate());
                        dataBundle.putLong("FILE_SIZE", fileSize);
                        msg.setData(dataBundle);
                        _hMessageReporter.sendMessage(msg);
                    }
                    super.SleepMs(1000);
                }
                if( !super.get_AsyncSuccess() )
                    throw AfvFtpFactoryException.create(1009,super.lastErrorText());
            }
            else
                throw AfvFtpFactoryException.create(1008,super.lastErrorText());
        }catch(Exception ex){
            // Stops any transfer still running before rethrowing. Exceptions not made by the
            // factory become code 1010.
            super.AsyncAbort();
            throw ex instanceof AfvFtpFactoryException.AfvFtpException ? ex : AfvFtpFactoryException.create(1010,super.lastErrorText());
        }
        finally {
            if( _hMessageReporter != null && !_hMessageReporter.hasMessages(28704) )
                _hMessageReporter.sendEmptyMessage(28704);
        }
    }

    // Put file
    public void putFile(String strSourceLocalFile, String strFileNameRemote) throws Exception {
        try {

            if( _hMessageReporter != null && !_hMessageReporter.hasMessages(28704) )
                _hMessageReporter.sendEmptyMessage(28704);

            // The local file length is sent as FILE_SIZE in each progress message.
            long fileSize = new File(strSourceLocalFile) != null ?
                    new File(strSourceLocalFile).length() :
                    0;

            // Mirrors getFile: code 1011 if the upload cannot start, 1012 if it finishes
            // unsuccessfully, and 1013 for any other exception.
            if( super.AsyncPutFileStart(strSourceLocalFile,strFileNameRemote) ) {
                while(!super.get_AsyncFinished()){
                    // Upload progress uses message 28693, with the local path as its object and
                    // the bytes sent plus the upload rate in the Bundle.
                    if( _hMessageReporter != null && !_hMessageReporter.hasMessages(28693) ){
                        Bundle dataBundle = new Bundle();
                        Message msg = _hMessageReporter.obtainMessage(28693,strSourceLocalFile);
                        dataBundle.putLong("BYTES_SENDING",super.get_AsyncBytesSent());
                        dataBundle.putInt("TRANSFER_SENDING",super.get_UploadTransferRate());
                        dataBundle.putLong("FILE_SIZE", fileSize);
                        msg.setData(dataBundle);
                        _hMessageReporter.sendMessage(msg);
                    }
                    super.SleepMs(1000);
                }
                if( !super.get_AsyncSuccess() )
                    throw AfvFtpFactoryException.create(1012,super.lastErrorText());
            }
            else
                throw AfvFtpFactoryException.create(1011,super.lastErrorText());
        }catch(Exception ex){
            super.AsyncAbort();
            throw ex instanceof AfvFtpFactoryException.AfvFtpException ? ex : AfvFtpFactoryException.create(1013,super.lastErrorText());
        }
        finally {
            if( _hMessageReporter != null && !_hMessageReporter.hasMessages(28704) )
                _hMessageReporter.sendEmptyMessage(28704);
        }
    }

}
