package aca.libs;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class AfvEmailObject {

    /**
     * Código do E-mail
     */
    private final int _iCodigoEmail;

    /**
     * Informações do Remetente
     */
    private final DadosUsuario _duRemetente;

    /**
     * Informações do Destinatário
     */
    private final List<DadosUsuario> _duDestinatario;

    /**
     * Informações da cópia deste E-mail
     */
    private final List<DadosUsuario> _duCopiaPara;

    /**
     * Assunto do E-mail
     */
    private final String _strAssunto;

    /**
     * Data de Envio do E-mail
     */
    private final Calendar _dtCalDataEmail;

    /**
     * Corpo do E-mail no formato HTML
     */
    private final String _strCorpoEmailHTML;

    /**
     * Anexos deste E-mail
     */
    private final List<String> _arrayAnexo;

    /**
     * Corpo do E-mail no formato texto puro.
     */
    private final String _strCorpoEmailPlainText;

    /**
     * Indica o status de envio do E-mail (Processo exclusivo de liberação)
     */
    private boolean _bStatusEnviadoLiberado;

    /**
     * Pega o código do E-mail
     */
    public int getCodigoEmail() {
        return _iCodigoEmail;
    }

    /**
     * Pega as informações do usuário Remetente
     */
    public DadosUsuario getRemetente() {
        return _duRemetente;
    }

    /**
     * Pega as informações do usuário Destinatário
     */
    public List<DadosUsuario> getDestinatarioList() {
        return _duDestinatario;
    }

    /**
     * Pega as informações do usuário Destinatário
     */
    public ArrayList<DadosUsuario> getDestinatario() {
        return new ArrayList<>(_duDestinatario);
    }

    /**
     * Pega as informações da cópai desse E-mail
     */
    public List<DadosUsuario> getCopiaParaList() {
        return _duCopiaPara;
    }

    /**
     * Pega as informações da cópai desse E-mail
     */
    public ArrayList<DadosUsuario> getCopiaPara() {
        return new ArrayList<>(_duCopiaPara);
    }

    /**
     * Pega o assunto desse E-mail
     */
    public String getAssunto() {
        return _strAssunto;
    }

    /**
     * Pega a data de envio desse E-mail
     */
    public Calendar getDataEmail() {
        return _dtCalDataEmail;
    }

    /**
     * Pega o corpo desse E-mail em HTML
     */
    public String getCorpoEmailHTML() {
        return _strCorpoEmailHTML;
    }

    /**
     * Pega os anexos
     */
    public List<String> getAnexosList() {
        return _arrayAnexo;
    }

    /**
     * Pega os anexos
     */
    public ArrayList<String> getAnexos() {
        return new ArrayList<>(_arrayAnexo);
    }

    /**
     * Pega o corpo desse E-mail em Texto Puro
     */
    public String getCorpoEmailPlainText() {
        return _strCorpoEmailPlainText;
    }

    /**
     * Inicializa todos os campos
     */
    public AfvEmailObject() {
        this._iCodigoEmail = -1;
        this._strAssunto = "";
        this._strCorpoEmailHTML = "";
        this._strCorpoEmailPlainText = "";
        this._duRemetente = new DadosUsuario("", "");
        this._duDestinatario = new ArrayList<>();
        this._duCopiaPara = new ArrayList<>();
        this._dtCalDataEmail = new GregorianCalendar();
        this._arrayAnexo = new ArrayList<>();
        this._bStatusEnviadoLiberado = false;
    }

    /**
     * Inicializa todos os campos a partir da lista de parâmetros
     */
    public AfvEmailObject(int iCodigoEmail, DadosUsuario Remetente, List<DadosUsuario> Destinatario, List<DadosUsuario> CopiaPara, String strAssunto, Calendar DataEmail, String strCorpoEmail, String strCorpoEmailPuro, List<String> arrayAnexo) {
        this._iCodigoEmail = iCodigoEmail;
        this._strAssunto = strAssunto == null ? "" : strAssunto;
        this._strCorpoEmailHTML = strCorpoEmail == null ? "" : strCorpoEmail;
        this._strCorpoEmailPlainText = strCorpoEmailPuro == null ? "" : strCorpoEmailPuro;
        this._duRemetente = Remetente == null ? new DadosUsuario("", "") : Remetente;
        this._duDestinatario = Destinatario == null ? new ArrayList<DadosUsuario>() : Destinatario;
        this._duCopiaPara = CopiaPara == null ? new ArrayList<DadosUsuario>() : CopiaPara;
        this._dtCalDataEmail = DataEmail == null ? new GregorianCalendar() : DataEmail;
        this._arrayAnexo = arrayAnexo == null ? new ArrayList<String>() : arrayAnexo;
        this._bStatusEnviadoLiberado = false;
    }

    // Informações do Usuário (Remetente / Destinatário)
    public static class DadosUsuario {

        /**
         * Nome completo
         */
        private final String _strNome;

        /**
         * Endereço de E-mail
         */
        private final String _strEmail;

        public DadosUsuario(String strNome, String strEmail) {
            _strNome = strNome;
            _strEmail = strEmail;
        }

        public String getNome() {
            return _strNome;
        }

        public String getEmail() {
            return _strEmail;
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Liberação">
    /**
     * Atualiza o status de envio do E-mail
     */
    public void setStatusEmail(boolean bStatus) {
        this._bStatusEnviadoLiberado = bStatus;
    }

    /**
     * Pega o status de envio do E-mail
     */
    public boolean getStatusEmail() {
        return _bStatusEnviadoLiberado;
    }
    // </editor-fold>
}
