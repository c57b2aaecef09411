/*
 * Wraps a single Apache commons-net FTPClient to connect, log in, list, download, upload, delete,
 * rename and change directories on an FTP server, turning failed replies into exceptions. Callers
 * are expected to call connect, then login, then any file operations, and finally
 * disconnectAndLogout or disconnect. Listing runs on a worker thread that the caller polls for up
 * to about 22 seconds. Transfers copy in 1 KiB chunks and report start, end and progress to an
 * optional Handler. The passive or active flag is stored by setPassiveMode and only applied to the
 * client when the next listing or transfer starts.
 */
package aca.libs;

import aca.libs.stringutils.StringUtils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.net.PrintCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class FtpMgr implements FtpManager {
    /**
     * Starts as true, so listings and the overloads that take no mode flag use passive mode unless
     * setPassiveMode(false) is called first.
     */
    private boolean                    _isPassiveMode;
    private final FTPClient            _ftpClient;
    /**
     * Optional; every send first checks for null, so transfers work without a handler and simply
     * report nothing.
     */
    private Handler                    _hMessageReporter;
    private static final String        LOG_TAG = "aca.libs.FtpMrg";

    public void setMessageHandler(Handler h) {
        _hMessageReporter = h;
    }

    public FtpMgr() {
        _isPassiveMode = true;
        _ftpClient = new FTPClient();
        //Oculta a senha ao imprimir os comandos do protocolo.
        _ftpClient.addProtocolCommandListener(new PrintCommandListener(new
                PrintWriter(System.out), true));
    }


    /**
     * Same setup as the no-argument constructor, plus the handler that receives transfer start,
     * end and progress messages.
     */
    public FtpMgr(Handler hMessagesReceiver) throws Exception {
        this();
        _hMessageReporter = hMessagesReceiver;
    }

    @Override
    public void connect(String strHost, int iPort) throws Exception {
        // 120 * 60 * 1000 gives a data socket timeout of 7,200,000 ms (two hours), so long
        // transfers are not cut off, while the connection attempt itself is limited to 30 seconds.
        _ftpClient.setDataTimeout(120 * 60 *1000);             
        _ftpClient.setConnectTimeout(30 * 1000);
        // commons-net reads this value in seconds, so a NOOP is sent on the control channel every
        // 300 seconds during a long transfer.
        _ftpClient.setControlKeepAliveTimeout(300);
        _ftpClient.connect(InetAddress.getByName(strHost), iPort);
        int iReply = _ftpClient.getReplyCode();

        // Connecting only opens the socket; the server's greeting reply code decides success, and
        // any code outside the 2xx range throws.
        if(FTPReply.isPositiveCompletion(iReply) == false) {
            throw new Exception("O Ftp recusou a conexão com o Tablet!");
        }
    } 

    @Override
    public void disconnectAndLogout() throws Exception {
        // All three calls are skipped when there is no open connection, so calling this twice or
        // after disconnect does nothing.
        if(_ftpClient.isConnected()) {
            _ftpClient.noop();
            _ftpClient.logout();
            _ftpClient.disconnect();
        }
    }
    @Override
    public void disconnect() throws Exception {
        if(_ftpClient.isConnected()) {
            _ftpClient.disconnect();
        }
    }

    @Override
    public void login(String strUsername, String strPassword) throws Exception {
        boolean bLogado = _ftpClient.login(strUsername, strPassword);
        // A rejected login is followed by a logout before the exception, while the control
        // connection stays open.
        if(bLogado == false) {
            _ftpClient.logout();
            throw new Exception("Não foi possivel realizar o login no servidor FTP");
        }
    }



  //Thread usada para listar os arquivos do servidor sem bloquear a thread chamadora.
  private static class UnblockThread extends Thread {
    //Private properties
    private final FTPClient _ftpcFtpClient;
    /**
     * Bare extension without a dot, or empty to accept every file.
     */
    private final String _fileExtension;
    /**
     * Filled by run() on the worker thread and read by the polling caller once the thread has
     * finished.
     */
    private final List<String> _listFileName;
    /**
     * Only an IOException from the listing is stored here; the caller rethrows it after the thread
     * ends.
     */
    private Exception _lastException;
    
    public UnblockThread(FTPClient ftpc, String extensionOfFile) {
      _ftpcFtpClient = ftpc;
      
      
      // For "*.ZIP" the text after the last dot is kept, giving "ZIP"; a value such as "zip"
      // without a dot is kept as given.
      if(StringUtils.contains(extensionOfFile, "."))
        extensionOfFile = FilenameUtils.getExtension(extensionOfFile);
      
      _fileExtension = extensionOfFile;
      _listFileName = new ArrayList<String>();
      _lastException = null;
    }
    
    //getters
    protected Exception getLastException(){ return _lastException;  }
    protected List<String> getListOfFiles(){  return _listFileName; }
    protected String getFileExtension() {return _fileExtension; }
    //Acesso aos campos privados para a subclasse anonima.
    protected FTPFile[] listFilesUsingFtpClient() throws IOException     {return _ftpcFtpClient.listFiles(); }
    /**
     * These protected helpers let the anonymous subclass in listFilesByExtension fill the list and
     * record the failure.
     */
    protected void addFileToList(String fileName)                        {_listFileName.add(fileName);       }
    protected void resetListFileName()                                   {_listFileName.clear();             }
    protected void setLastException(Exception exception)                 {_lastException = exception;        }
  }



    @Override
    public List<String> listOnlyZipFiles() throws Exception {
      // Passes "*.ZIP", which the worker thread reduces to "ZIP" and then matches without regard
      // to case.
      return listFilesByExtension("*.ZIP");
    }

    @Override
    public List<String> listAllFiles() throws Exception {
      // An empty extension turns off the extension test, so every entry that is not a directory is
      // returned.
      return listFilesByExtension("");
    }
    
    @Override
    public List<String> listFilesByExtension(final String extension) throws Exception {
        // The stored mode must be applied before LIST opens its data connection.
        setMode(_isPassiveMode);
        UnblockThread thFtpList = new UnblockThread(_ftpClient, extension) {
            @Override
            public void run() {
                try
                {
                  // Gives the worker thread its own Looper, which Android needs before a Handler
                  // can be created on that thread.
                  Looper.prepare();
                  resetListFileName();
                  FTPFile[] ftpFileArray = listFilesUsingFtpClient();
                  // A null or empty listing leaves the list empty and returns normally.
                  if( null != ftpFileArray && ftpFileArray.length > 0) {
                      for(FTPFile ftpFile : ftpFileArray) {
                          if(null != ftpFile && ftpFile.isDirectory() == false) {
                              String fileNameInUpperCase = StringUtils.upperCase(ftpFile.getName());                              
                              String extensionFileInUpperCase = StringUtils.upperCase(getFileExtension());
                              boolean isConsiderFileExtension = StringUtils.isNotEmpty(extensionFileInUpperCase);
                              // Both names are upper-cased, so "data.zip" matches "ZIP"; with an
                              // empty extension every file passes.
                              if(!isConsiderFileExtension || FilenameUtils.isExtension(fileNameInUpperCase, extensionFileInUpperCase))
                                addFileToList(ftpFile.getName());
                          }
                      }
                  }
                } catch(IOException e) {
                    // A runtime exception is not caught here; it ends the thread through the
                    // uncaught handler below, and the caller then receives whatever list had been
                    // built.
                    setLastException(e);
                }
            }
        };
        
        // Only logs; it does not store the exception for the polling loop.
        thFtpList.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
          @Override
          public void uncaughtException(Thread thread, Throwable ex) {
            Sys.addLog(ex);
          }
        });
        
        thFtpList.setName("Thread_FTPList()");
        thFtpList.start();
        // The body runs once, then again each time iCont++ <= 20 holds for values 0 to 20, so
        // there are at most 22 checks about one second apart before the timeout path.
        int iCont = 0;

        //Aguarda a thread terminar; ao terminar devolve a lista ou a falha ocorrida.
        do
        {
            // Any state other than RUNNABLE, WAITING or TIMED_WAITING is taken to mean the thread
            // has finished.
            if(thFtpList.getState() != Thread.State.TIMED_WAITING
                && thFtpList.getState() != Thread.State.WAITING
                && thFtpList.getState() != Thread.State.RUNNABLE) {
                if(thFtpList.getLastException() != null)
                    throw thFtpList.getLastException();

                return thFtpList.getListOfFiles();
            }
            // Sleeps on the calling thread, so that thread stays blocked until the list is ready
            // or the limit is reached.
            Thread.sleep(1000);
        } while(iCont++ <= 20);

        //Tempo esgotado: aborta a operacao e encerra a conexao.
        try {
            // Aborts the pending transfer and closes the session, so the client must be connected
            // and logged in again before further use.
            _ftpClient.abort();
            disconnectAndLogout();
        }catch(Exception e){
             Sys.addLog(e);
        }

        try{
            thFtpList.interrupt();
        } catch(Exception e) {
           android.util.Log.e(LOG_TAG, "Thread_FTPList", e);
        }
        // Reached only after the 22 checks, meaning roughly 22 seconds without the thread
        // finishing.
        throw new Exception("Tempo esgotado ao tentar recuperar lista de arquivos.");
    }

    //Aplica ao cliente o modo passivo ou ativo; no ativo o proprio commons-net envia o PORT.
    private void setMode(boolean bPassiveMode) {
        // Only sets the client's local data connection mode; nothing is sent to the server until
        // the next data command.
        if(bPassiveMode) {
            _ftpClient.enterLocalPassiveMode();
        } else {
            _ftpClient.enterLocalActiveMode();
        }
    }

    //Retorna o primeiro endereço IP que não seja de loopback.
    public String getLocalIpAddress() {
        try {
            // Interfaces and their addresses are scanned in the order the platform enumerates
            // them, so the result may be an IPv4 or an IPv6 address.
            Enumeration<NetworkInterface> intfEnum = NetworkInterface.getNetworkInterfaces();
            while (intfEnum.hasMoreElements()) {
                NetworkInterface intf = intfEnum.nextElement();
                Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        }catch(Exception ex){
            Sys.addLog(ex);
        }
        // Returned when no non-loopback address exists or the scan fails.
        return null;
    }

    @Override
    public void getFile(String localFileName, String remoteFileName) throws
        Exception {
        // Uses the mode stored by setPassiveMode, passive by default.
        getFile(localFileName, remoteFileName,
                this._isPassiveMode);
    }

    public void getFile(String strLocalFile, String strRemoteFile, boolean bPassiveMode) throws Exception {

        long lSz = 0;
        // Binary type keeps the bytes unchanged and makes the SIZE reply a byte count.
        _ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
        // Get files size
        if (_ftpClient.sendCommand("SIZE " + strRemoteFile) == FTPReply.FILE_STATUS) {
            // Only a 213 reply reaches this branch; any other reply code throws below, before the
            // local file is opened.
            String strReply = _ftpClient.getReplyString();
            if(strReply != null) {
                if(strReply.indexOf(' ') != -1) {
                    // For a reply such as "213 1024\r\n", the first space is at 3, so this takes
                    // characters 4 to 10 - 2 = 8, giving "1024".
                    strReply = strReply.substring(strReply.indexOf(' ')+1, strReply.length() - (strReply.indexOf(' ')-1));
                }
                strReply.replace("\n", "");
                // lSz is the total used in progress messages; text that is not a decimal number
                // throws NumberFormatException.
                lSz = Long.parseLong(strReply, 10);
            }

        }
        else {
            throw new Exception("Erro ao tentar retornar o tamanho do arquivo a ser recebido.\n" + _ftpClient.getReplyString());
        }

        // The mode flag given here overrides the stored one for this transfer only and is not
        // saved.
        setMode(bPassiveMode);
        // The same message code is posted before and after the transfer; hasMessages skips posting
        // while one is still queued, so the handler never holds duplicates.
        if(_hMessageReporter != null && !_hMessageReporter.hasMessages(28704)) {
            _hMessageReporter.sendEmptyMessage(28704);
        }
        
        FileOutputStream localFileStream = null;
        InputStream remoteFileStream = null;
        try {
            // The local file is created or truncated before the server is asked for the stream, so
            // a failed retrieve still leaves an empty local file.
            localFileStream = new FileOutputStream(strLocalFile);
            remoteFileStream = _ftpClient.retrieveFileStream(strRemoteFile);
            if(localFileStream != null && remoteFileStream != null) {
                int iSz = 0;
                long iLoaded = 0;
              
                byte[] bBytes = new byte[1024*1]; 
                while ((iSz = remoteFileStream.read(bBytes)) != -1) {
                    iLoaded += iSz;

                    // Progress is posted at most once per pending message: if the handler has not
                    // handled the last one yet, this chunk's update is skipped, which throttles
                    // updates on fast transfers.
                    if(_hMessageReporter != null && !_hMessageReporter.hasMessages(28688)) {
                        Message msg = new Message();
                        msg.what = 28688;
                        msg.obj  = strRemoteFile;    //Nome do arquivo sendo recebido
                        msg.arg1 = (int) lSz;        //Tamanho total do arquivo
                        msg.arg2 = (int) iLoaded;    //Bytes já recebidos
                        _hMessageReporter.sendMessage(msg); 
                    }
                    localFileStream.write(bBytes, 0, iSz);   
                    
            }  
            }
            else {
                throw new Exception("Problemas ao tentar ler arquivo do FTP.");
            }
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception e) {
            throw e;
        } finally {
            // Both streams are closed whether or not the copy succeeded, and the end notice is
            // posted in every case.
            if(localFileStream != null) {
                localFileStream.flush();                             
                localFileStream.close();
            }
            if(remoteFileStream != null) {
                remoteFileStream.close();
            }
            if(_hMessageReporter != null && !_hMessageReporter.hasMessages(28704)) {
                _hMessageReporter.sendEmptyMessage(28704);
            }
        }
        // commons-net needs the data stream closed before this reads the final transfer reply; a
        // failure here is only logged, so the method still returns normally.
        if(_ftpClient.completePendingCommand() == false) {
           android.util.Log.e(LOG_TAG, "completePendingCommand()", new Exception("Falha ao executar o comando completePendingCommand() no servidor FTP"));   
        }
    }

    @Override
    public void putFile(String localFileName, String remoteFileName) throws Exception {
        // Uses the mode stored by setPassiveMode, passive by default.
        putFile(localFileName, remoteFileName, this._isPassiveMode);
    }

    public void putFile(String strLocalFile, String strRemoteFile, boolean bPassiveMode) throws Exception {
        _ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
        // A missing or empty local file has length 0 and goes to the else branch, which throws;
        // the reply text appended there is the one left by the TYPE command.
        long totalSz = new File(strLocalFile).length();
        if(totalSz > 0) {
            setMode(bPassiveMode);
            if(_hMessageReporter != null && !_hMessageReporter.hasMessages(28704)) {
                _hMessageReporter.sendEmptyMessage(28704);
            }
            
            BufferedInputStream localFileStream = null;
            OutputStream remoteFileStream = null;
            try { 
                localFileStream = new BufferedInputStream(new FileInputStream(strLocalFile));
                // A null stream means the server refused STOR; this leads to the exception below
                // after the finally block has closed the local file.
                remoteFileStream = _ftpClient.storeFileStream(strRemoteFile);
                if(localFileStream != null && remoteFileStream != null) {
                    int iSz = 0;
                    long iSent = 0;
                    byte[] bBytes = new byte[1024*1];
                    while ((iSz = localFileStream.read(bBytes)) != -1) {
                        iSent += iSz;
                        remoteFileStream.write(bBytes, 0, iSz);
                        // Progress is posted after each 1 KiB write; like the download, it is
                        // skipped while a previous progress message is still queued.
                        if(_hMessageReporter != null && !_hMessageReporter.hasMessages(28693)) {

                            Message msg = new Message();
                            msg.what = 28693;
                            msg.obj  = strRemoteFile;    //Nome do arquivo sendo enviado
                            msg.arg1 = (int) totalSz;    //Tamanho total do arquivo
                            msg.arg2 = (int) iSent;      //Bytes já enviados
                            _hMessageReporter.sendMessage(msg);
                        }
                    }
                    
                } 
                else {
                    throw new Exception("Problemas ao tentar gravar arquivo no FTP.");
                }                        
            } catch (RuntimeException ex) {
                throw ex;
            } catch (Exception e) {
                throw e;
            } finally {
               // The remote stream is flushed and closed before completePendingCommand, because
               // the server only sends the final reply once the data connection ends.
               if(localFileStream != null) {
                   localFileStream.close(); 
               }
               if(remoteFileStream != null) {
                   remoteFileStream.flush();
                   remoteFileStream.close();
               }
             if(_hMessageReporter != null && !_hMessageReporter.hasMessages(28704)) {
                 _hMessageReporter.sendEmptyMessage(28704);
             }
            }
            
            // A failed final reply is only logged; the upload is not reported to the caller as
            // failed.
            if(_ftpClient.completePendingCommand() == false) {
                  android.util.Log.e(LOG_TAG, "completePendingCommand",  new Exception("Falha ao executar o comando completePendingCommand() no servidor FTP"));   
            } 
        }
        else
          throw new Exception("Erro ao tentar retornar o tamanho do arquivo a ser enviado.\n" + _ftpClient.getReplyString());
    }

    @Override
    public void deleteFile(String remoteFileName) throws Exception {
        // The server's reply text is appended to the exception message only when it is non-empty.
        if(!_ftpClient.deleteFile(remoteFileName)) {
            String strDesc = _ftpClient.getReplyString();
            throw new Exception("Problemas ao apagar o arquivo \"" + remoteFileName +
                "\" do servidor." + ((strDesc != null && !strDesc.equals("")) ? ("\n" + strDesc) : ""));
        }
    }

    @Override
    public void changeDir(String directory) throws Exception {
        // A failed CWD is taken to mean the directory is missing: it is created with one MKD, then
        // entered again, and each failure throws with the server's reply.
        boolean isChangeDiretorySucess = _ftpClient.changeWorkingDirectory(directory);
        if(!isChangeDiretorySucess) {
            boolean isDirectoryCreated = _ftpClient.makeDirectory(directory);
            if(!isDirectoryCreated) {
                String strDesc = _ftpClient.getReplyString();
                throw new Exception("Problemas na tentativa de criar o diretorio." +
                    (strDesc != null && !strDesc.equals("") ? ("\n" + strDesc) : ""));
            }
            boolean onlyChangeDiretorySucess = _ftpClient.changeWorkingDirectory(directory);
            if(!onlyChangeDiretorySucess) {
                String strDesc = _ftpClient.getReplyString();
                throw new Exception("Problemas ao alternar entre diretorios." +
                    (strDesc != null && !strDesc.equals("") ? ("\n" + strDesc) : ""));
            }
        }
    }

    @Override
    public void rename(String oldName, String newName) throws Exception {
        // A false result, such as when the server rejects the rename, throws with both names in
        // the message.
        boolean bReturn = _ftpClient.rename(oldName, newName);
        if(!bReturn) {
            throw new Exception("Não foi possível renomear o arquivo \"" + oldName + "\" para \"" + newName +
                "\".");
        }
    }

    @Override
    public void setPassiveMode(boolean bMode) {
      // Stored only; listFilesByExtension and the two-argument getFile and putFile apply it to the
      // client when they start.
      this._isPassiveMode = bMode;
    }
}
