/*
 * Status codes stored on provider rows; AfvProviderExport writes only EXPORT_PENDING, code 10.
 */
package aca.libs.provider;

public enum AfvProviderStatus {

    EXPORT_PENDING(10),
    EXPORT_LOADING(11),
    EXPORT_ERROR(12),
    EXPORT_DONE(13),
    EXPORT_FINISH(14),
    EXPORT_SENT(15);

    private final int mCode;

    AfvProviderStatus(int code) {
        mCode = code;
    }

    /**
     * Linear scan by code: 13 gives EXPORT_DONE, and an unknown code such as 9 gives null.
     */
    public static AfvProviderStatus enumFromId(int status) {
        for (AfvProviderStatus enumValue : values()) {
            if (enumValue.getCode() == status) return enumValue;
        }
        return null;
    }


    public int getCode() {
        return mCode;
    }
}
