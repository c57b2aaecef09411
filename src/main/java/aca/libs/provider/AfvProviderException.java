/*
 * Checked exceptions for provider access, each subclass with a fixed message. ParamsInvalid is for
 * a blank alias or username, AccessInvalid for a refused credential, DateInvalid for an invalid
 * sync date and RouteInvalid for a blank route in saveExport.
 */
package aca.libs.provider;

public class AfvProviderException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Shared base type, so callers can catch every provider failure in one clause.
     */
    public AfvProviderException(String detailMessage) {
        super(detailMessage);
    }

    public static class ParamsInvalid extends AfvProviderException {
        private static final long serialVersionUID = 1L;

        public ParamsInvalid() {
            super("Parametros inválido para acessar o provider");
        }
    }

    public static class AccessInvalid extends AfvProviderException {
        private static final long serialVersionUID = 1L;

        public AccessInvalid() {
            super("Não é permitido acessar o provider");
        }
    }

    public static class DateInvalid extends AfvProviderException {
        private static final long serialVersionUID = 1L;

        public DateInvalid() {
            super("Data Inválida");
        }
    }

    public static class RouteInvalid extends AfvProviderException {
        private static final long serialVersionUID = 1L;

        public RouteInvalid() {
            super("Necessário receber transações, para atualizar os parametros de envio");
        }
    }
}
