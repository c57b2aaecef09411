/*
 * Maps an EFtpTipo to a FtpManager implementation: OLD_FTP gives FtpMgr and FTP gives FtpMgrNew,
 * each built with the screen Handler. SFTP or any other value throws AfvFtpException.
 */
package aca.libs;

import android.os.Handler;

public class AfvFtpFactory {

	public enum EFtpTipo { OLD_FTP, FTP, SFTP }
	
	
	/**
	 * Switching on a null enum throws NullPointerException before any case is reached.
	 */
	public static FtpManager create(EFtpTipo tipo, Handler telaHandler) throws Exception {
		switch (tipo) {
			case OLD_FTP: {
				return new FtpMgr(telaHandler);
			}
			
			case FTP: {
				return new FtpMgrNew(telaHandler);
			}
				
			case SFTP: {
				throw new AfvFtpFactoryException.AfvFtpException("Invalido Tipo FTP","SFTP Não permitido nessa versão");
			}
			default: throw new AfvFtpFactoryException.AfvFtpException("Invalido Tipo FTP","Invalido Tipo FTP");
		}
	}
}
