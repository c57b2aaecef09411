/*
 * Turns a numeric failure code and the raw error text from the FTP layer into a typed, checked
 * exception whose message is a user-facing Portuguese sentence. The static create method is the
 * single entry point: it picks one of the nested subclasses by code range, so callers can catch by
 * category (parameters, connection, SSL/TLS, component, file, directory, receive, send) or catch
 * AfvFtpException for all of them. Every nested class shares one constructor shape, a friendly
 * message plus the system message, and the base class keeps both.
 */
package aca.libs;

/**
 * Abstract and holding only static members, it works as a namespace for the code constants, the
 * factory and the exception types; it is never instantiated itself.
 */
public abstract class AfvFtpFactoryException 
{	
	/**
	 * Codes from 1000 to 1013 are the ones this layer raises for its own operations. They sit
	 * above the connection, security and SFTP ranges handled in create, and because they are case
	 * labels there, reusing an existing value would stop the switch from compiling.
	 */
	final static public int ERROR_CODE_UNLOCK_CHILKAT_LICENCE		= 1000;
	final static public int ERROR_CODE_UNLOAD_CHILKAT_LIBRARY		= 1001;
	final static public int ERROR_CODE_LOGIN_AFTER_CONNECT			= 1002;
	final static public int ERROR_CODE_DELETE_FILE					= 1003;
	final static public int ERROR_CODE_CHANGE_DIRECTORY				= 1004;
	final static public int ERROR_CODE_CREATE_DIRECTORY				= 1005;
	final static public int ERROR_CODE_RENAME_FILE					= 1006;
	final static public int ERROR_CODE_LIST_FILES					= 1007;	
	final static public int ERROR_CODE_START_RECEIVE_FILE			= 1008;
	final static public int ERROR_CODE_ENDED_RECEIVE_FILE			= 1009;
	final static public int ERROR_CODE_FAIL_RECEIVE_FILE			= 1010;	
	final static public int ERROR_CODE_START_SEND_FILE				= 1011;
	final static public int ERROR_CODE_ENDED_SEND_FILE				= 1012;
	final static public int ERROR_CODE_FAIL_SEND_FILE				= 1013;
		
	
	/**
	 * Selects the subclass and message with a switch on erroCode and passes lastError along
	 * unchanged. Every branch, including default, assigns ex, so the result is never null. For
	 * example, create(7, "refused") gives an AfvFtpConnectException with the rejected-connection
	 * message, and create(999, "x") falls to the base AfvFtpException.
	 */
	public static AfvFtpException create( int erroCode, String lastError )
	{
		AfvFtpException ex = null;
		
		switch( erroCode )
		{
			// Problema com os Parametros de Conexao :: Inicio
			case 1:
				ex = new AfvFtpParamsException( "Falha o endereço do FTP está Vazio !", lastError );
			break;
			
			case 2:
				ex = new AfvFtpConnectException( "Falha a busca por DNS falhou !", lastError );
			break;
			
			case 3:
				ex = new AfvFtpConnectException( "Falha o tempo de espera se esgotou ao resolver o DNS !", lastError );
			break;
			
			case 4:
				ex = new AfvFtpConnectException( "Falha a comunicação foi abortada pela aplicação !", lastError );
			break;
			
			case 5:
				ex = new AfvFtpConnectException( "Falha a conexão com a internet foi interrompida !", lastError );
			break;
			
			case 6:
				ex = new AfvFtpConnectException( "Falha o tempo de espera se esgostou, A internet não responde !", lastError );
			break;
			
			case 7:
				ex = new AfvFtpConnectException( "Falha a conexão foi rejeitada pelo servidor FTP !", lastError );
			break;
			// Problema com os Parametros de Conexao :: Fim

			// Problema com a Camada de Seguranca :: Inicio
			case 100:
				ex = new AfvFtpSslTlsException( "Falha na tentativa de estabelecer um conexão segura com o SSL !", lastError );
			break;
			
			case 101:
				ex = new AfvFtpSslTlsException( "Falha ao criar as credenciais para uma conexão segura !", lastError );
			break;
			
			case 102:
				ex = new AfvFtpSslTlsException( "Falha ao estabelecer uma conexão segura !", lastError );
			break;
			
			case 103:
				ex = new AfvFtpSslTlsException( "Falha na tentativa de estabelecer a comunicação !", lastError );
			break;
			
			case 104:
				ex = new AfvFtpSslTlsException( "Falha ao obter a certificação remota do servidor !", lastError );
			break;
			
			case 105:
				ex = new AfvFtpSslTlsException( "Falha na verificação do certificado de segurança com o servidor ! ", lastError );
			break;
			
			case 160:
				ex = new AfvFtpSslTlsException( "Falha o servidor não possui a certificação de segurança requerida !", lastError );
			break;
			// Problema com a Camada de Seguranca :: Fim
			
			// Problemas com a Conexao :: Inicio
			case 200:
				ex = new AfvFtpConnectException( "Falha a aplicação está Conectada, mas falhou na recepção dos dados com o servidor FTP !", lastError );
			break;
			
			case 201:
				ex = new AfvFtpConnectException( "Falha ao tentar utilizar a autenticação por TLS ou SSL, o servidor FTP não suporta !", lastError );
			break;
			
			case 300:
				ex = new AfvFtpConnectException( "Falha operação assincrona in progresso !", lastError );
			break;
						
			case 301:
				ex = new AfvFtpConnectException( "Falha ao realizar o login com o servidor FTP, utilizando os dados informados !", lastError );
			break;
			// Problemas com a Conexao :: Fim
			
			// Codigos SFTP :: Inicio
			case 501:
				ex = new AfvFtpConnectException("Recusado pelo Administrador", lastError);
				break;
			case 502:
				ex = new AfvFtpConnectException("Falha de conexão", lastError);
				break;
			case 503:
				ex = new AfvFtpConnectException("Tipo de canal desconhecido", lastError);
				break;
			case 504:
				ex = new AfvFtpConnectException("Recurso indisponível", lastError);
				break;
		    case 601:
			    ex = new AfvFtpConnectException("Servidor não permitiu a conexão", lastError);
			    break;
		    case 602:
		    	ex = new AfvFtpConnectException("Erro de protocolo", lastError);
		    	break;
		    case 603:
		    	ex = new AfvFtpConnectException("Credenciais exchange falhou", lastError);
		        break;
		    case 604:
		    	ex = new AfvFtpConnectException("Acesso reservado", lastError);
		        break;
		    case 605:
		    	ex = new AfvFtpConnectException("erro de MAC", lastError);
		    	break;
		    case 606:
		        ex =new AfvFtpConnectException("erro de compressão", lastError);
		        break;
		    case 607:
		        ex = new AfvFtpConnectException("Serviço inacessível", lastError);
		        break;
		    case 608:
		    	ex = new AfvFtpConnectException("Versão do protocolo não suportada", lastError);
		    	break;
		    case 609:
		    	ex = new AfvFtpConnectException("Credenciais não verificada", lastError);
		    	break;
		    case 610:
		    	ex = new AfvFtpConnectException("Conexão lenta", lastError);
		        break;
		    case 611:
		        ex = new AfvFtpConnectException("Servidor desconectou", lastError);
		        break;
		    case 612:
		        ex = new AfvFtpConnectException("Muitas conexões simultânea", lastError);
		        break;
		    case 613:
		        ex = new AfvFtpConnectException("Autenticação cancelada", lastError);
		        break;
		    case 614:
		        ex =  new AfvFtpConnectException("Métodos indisponivel", lastError);
		        break;
		    case 615:
		         ex = new AfvFtpConnectException("Usuário não encontrado", lastError);
		         break;
			// Codigos SFTP :: Fim
			
			// FTP Library Problems
			case ERROR_CODE_UNLOCK_CHILKAT_LICENCE:
				ex = new AfvFtpChilkatException( "Falha critica não é possivel carregar o componente de comunicação FTP !", lastError );
			break;
			
			case ERROR_CODE_UNLOAD_CHILKAT_LIBRARY:
				ex = new AfvFtpChilkatException( "Falha critica o componente de comunicação FTP não pode ser Inicializado!", lastError );
			break;
			// FTP Library Problems
			
			// FTP Operation Problems
			case ERROR_CODE_LOGIN_AFTER_CONNECT:
				ex = new AfvFtpConnectException( "Falha ao efetuar o login com o servidor FTP !", lastError );
			break;
			
			case ERROR_CODE_DELETE_FILE:
				ex = new AfvFtpFileException( "Falha na tentativa de apagar o arquivo temporario do servidor FTP !", lastError );
			break;
			
			case ERROR_CODE_CHANGE_DIRECTORY:
				ex = new AfvFtpDirectoryException( "Falha na tentativa de alternar entre diretorios de recepção e envio no servidor FTP !", lastError );
			break;
			
			case ERROR_CODE_CREATE_DIRECTORY:
				ex = new AfvFtpDirectoryException( "Falha na tentativa de criar o diretorio de destino no servidor FTP !", lastError );
			break;
			
			case ERROR_CODE_RENAME_FILE:
				ex = new AfvFtpFileException( "Falha na tentativa de renomear o arquivo temporario no servidor FTP !", lastError );
			break;
			
			case ERROR_CODE_LIST_FILES:
				ex = new AfvFtpFileException( "Falha na tentativa de listar os arquivos corrompidos no servidor FTP !", lastError );
			break;
			
			// Additional Operation Problems
			case ERROR_CODE_START_RECEIVE_FILE:
				ex = new AfvFtpReceiveException( "Falha ao iniciar a Recepção dos arquivos no servidor FTP ", lastError );
			break;
			
			case ERROR_CODE_ENDED_RECEIVE_FILE:
				ex = new AfvFtpReceiveException( "Falha ao finalizar a Recepção dos arquivos no servidor FTP !", lastError );
			break;
			
			case ERROR_CODE_FAIL_RECEIVE_FILE:
				ex = new AfvFtpReceiveException( "Falha ao realizar a Recepção dos arquivos no servidor FTP !", lastError );
			break;
			
			case ERROR_CODE_START_SEND_FILE:
				ex = new AfvFtpSendException( "Falha ao iniciar o Envio dos arquivos para o servidor FTP !", lastError );
			break;
			
			case ERROR_CODE_ENDED_SEND_FILE:
				ex = new AfvFtpSendException( "Falha ao finalizar o Envio dos arquivos para o servidor FTP !", lastError );
			break;
			
			case ERROR_CODE_FAIL_SEND_FILE:
				ex = new AfvFtpSendException( "Falha ao realizar o Envio dos arquivos para o servidor FTP !", lastError );
			break;		
			// FTP Operation Problems
			
			default:				
				ex = new AfvFtpException( "Problema ao realizar a comunicação com o servidor FTP !", lastError );
		}
		
		return ex;
	}
	
	
	/**
	 * Root of the hierarchy. Because it extends Exception, every type created here is checked and
	 * must be declared or caught.
	 */
	public static class AfvFtpException extends Exception
	{
		private static final long serialVersionUID = 1L;
		
		public AfvFtpException( String friendlyErroMessage, String systemErrorMessage )
		{
			// The friendly text becomes getMessage(), and the raw library text is wrapped in a
			// plain Throwable set as the cause, so getCause().getMessage() returns it. That
			// cause's stack trace points at this constructor, not at the point where the library
			// failed.
			super( friendlyErroMessage, new Throwable( systemErrorMessage ) );//Mensagem Amigavel -- Mensagem Real do Erro
		}
	}
	
	
	/**
	 * Like every subclass below, it only forwards both strings to the base constructor, and the
	 * class itself is what carries the category. create builds it for codes 1000 and 1001.
	 */
	public static class AfvFtpChilkatException extends AfvFtpException
	{
		private static final long serialVersionUID = 1L;

		public AfvFtpChilkatException( String friendlyErroMessage, String systemErrorMessage )
		{
			super( friendlyErroMessage, systemErrorMessage );//Mensagem Amigavel -- Mensagem Real do Erro
		}
	}
	
	
	/**
	 * Produced by create only for code 1, an empty server address.
	 */
	public static class AfvFtpParamsException extends AfvFtpException
	{
		private static final long serialVersionUID = 1L;

		public AfvFtpParamsException( String friendlyErroMessage, String systemErrorMessage )
		{
			super( friendlyErroMessage, systemErrorMessage );//Mensagem Amigavel -- Mensagem Real do Erro
		}
	}
	
	
	/**
	 * Produced for the security codes 100 to 105 and 160.
	 */
	public static class AfvFtpSslTlsException extends AfvFtpException
	{
		private static final long serialVersionUID = 1L;

		public AfvFtpSslTlsException( String friendlyErroMessage, String systemErrorMessage )
		{
			super( friendlyErroMessage, systemErrorMessage );//Mensagem Amigavel -- Mensagem Real do Erro
		}
	}
	
	
	/**
	 * Produced for the widest set of codes: 2 to 7, 200 to 301, both SFTP ranges and 1002.
	 */
	public static class AfvFtpConnectException extends AfvFtpException
	{
		private static final long serialVersionUID = 1L;

		public AfvFtpConnectException( String friendlyErroMessage, String systemErrorMessage )
		{
			super( friendlyErroMessage, systemErrorMessage );//Mensagem Amigavel -- Mensagem Real do Erro
		}
	}
	
	
	/**
	 * Produced for failures to change directory or create the target directory (1004, 1005).
	 */
	public static class AfvFtpDirectoryException extends AfvFtpException
	{
		private static final long serialVersionUID = 1L;

		public AfvFtpDirectoryException( String friendlyErroMessage, String systemErrorMessage )
		{
			super( friendlyErroMessage, systemErrorMessage );//Mensagem Amigavel -- Mensagem Real do Erro
		}
	}
	
	
	/**
	 * Produced for delete, rename and list failures (1003, 1006, 1007).
	 */
	public static class AfvFtpFileException extends AfvFtpException
	{
		private static final long serialVersionUID = 1L;

		public AfvFtpFileException( String friendlyErroMessage, String systemErrorMessage )
		{
			super( friendlyErroMessage, systemErrorMessage );//Mensagem Amigavel -- Mensagem Real do Erro
		}
	}
	
	
	/**
	 * Produced for the three receive codes, 1008 to 1010.
	 */
	public static class AfvFtpReceiveException extends AfvFtpException
	{
		private static final long serialVersionUID = 1L;

		public AfvFtpReceiveException( String friendlyErroMessage, String systemErrorMessage )
		{
			super( friendlyErroMessage, systemErrorMessage );//Mensagem Amigavel -- Mensagem Real do Erro
		}
	}
	
	
	/**
	 * Produced for the three send codes, 1011 to 1013.
	 */
	public static class AfvFtpSendException extends AfvFtpException
	{
		private static final long serialVersionUID = 1L;

		public AfvFtpSendException( String friendlyErroMessage, String systemErrorMessage )
		{
			super( friendlyErroMessage, systemErrorMessage );//Mensagem Amigavel -- Mensagem Real do Erro
		}
	}

	public static class AfvDisconnectException extends AfvFtpException
	{
		private static final long serialVersionUID = 1L;

		public AfvDisconnectException( String friendlyErroMessage, String systemErrorMessage )
		{
			super( friendlyErroMessage, systemErrorMessage );//Mensagem Amigavel -- Mensagem Real do Erro
		}
	}
}
