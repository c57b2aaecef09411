/*
 * Runs provider imports and exports through a fixed chain of six repositories, and gates each run
 * behind credential, access and sync checks. The static importTransaction and exportTransaction
 * build an instance whose constructor fills mRepositories, then call receivedFiles,
 * receivedFilesV2 or sendData. Each of those hands validateAccessToNext a callback, and the real
 * work starts only after every check passes. Progress, errors, the resulting route and the
 * first-of-day flag all go back to the caller through mListener.
 */
package aca.libs.provider;

import aca.libs.AfvAsync;
import aca.libs.Util;
import aca.libs.Util.ValidadeSync;
import aca.libs.listeners.AfvAsyncInterface;
import aca.libs.listeners.AfvPasswordListener;
import aca.libs.listeners.AfvProviderListener;
import aca.libs.listeners.AfvProviderNextListener;
import aca.libs.listeners.AfvRepositoryListener;

import android.content.ContentResolver;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import static aca.libs.Util.getValidateSync;
import static aca.libs.Util.setComCfg;
import static aca.libs.stringutils.StringUtils.isBlank;
import static aca.libs.stringutils.StringUtils.isNotBlank;

public class AfvProviderCommunication {

    private final ContentResolver mContentResolver;
    private final AfvProviderParam mParam;
    private final AfvProviderListener mListener;
    /**
     * Order matters: version, transaction, metadata, property, data, content; sendData walks it
     * both forward and backward.
     */
    private final List<AfvRepositoryListener> mRepositories;

    /**
     * Private, so callers go through importTransaction or exportTransaction, which build a fresh
     * instance and repository chain for each run.
     */
    private AfvProviderCommunication(ContentResolver contentResolver, AfvProviderParam param, AfvProviderListener listener) {
        this.mContentResolver = contentResolver;
        this.mParam = param;
        this.mListener = listener;
        this.mRepositories = new ArrayList<>();
        addRepositories();
    }

    private void addRepositories() {
        mRepositories.add(new AfvVersion(mContentResolver, mParam));
        mRepositories.add(new AfvTransaction(mContentResolver, mParam));
        mRepositories.add(new AfvMetadata(mContentResolver, mParam));
        mRepositories.add(new AfvProperty(mContentResolver, mParam));
        mRepositories.add(new AfvData(mContentResolver, mParam));
        mRepositories.add(new AfvContent(mContentResolver, mParam));
    }

    private void receivedFiles() throws AfvProviderException {
        validateAccessToNext(new AfvProviderNextListener() {
            @Override
            public void onNext(boolean firstOfDay) {
                // Holds the last non-blank route any repository returned; if none returns one, the
                // empty string still reaches onComplete.
                String routeResult = "";
                try {
                    mListener.startProgress("Verificando se há novos dados...");
                    for (AfvRepositoryListener repository : mRepositories) {
                        String route = repository.receivedPending();
                        // A blank route never overwrites an earlier one, so routes "", "R1", "",
                        // "R2" leave "R2", and "R1", "" leave "R1".
                        routeResult = isNotBlank(route) ? route : routeResult;
                    }
                    if (isNotBlank(routeResult)) {
                        setComCfg();
                    }
                } catch (Exception e) {
                    mListener.onError(e);
                } finally {
                    // Runs after an error too, so the listener always gets endProgress and
                    // onComplete, with whatever route was gathered before the failure.
                    mListener.endProgress();
                    mListener.onComplete(routeResult, firstOfDay);
                }
            }
        });
    }

    /**
     * Same scan as receivedFiles but run through AfvAsync: process gathers the route and result
     * reports it, so completion comes from the result callback rather than from a finally block.
     */
    private void receivedFilesV2() throws AfvProviderException {
        validateAccessToNext(new AfvProviderNextListener() {
            @Override
            public void onNext(boolean firstOfDay) {
                new AfvAsync<>(new AfvAsyncInterface<String>() {
                    @Override
                    public String process(String... param) {
                        String routeResult = "";
                        mListener.startProgress("Verificando se há novos dados....");
                        try {
                            for (AfvRepositoryListener repository : mRepositories) {
                                String route = repository.receivedPending();
                                routeResult = isNotBlank(route) ? route : routeResult;
                            }
                            if (isNotBlank(routeResult)) {
                                setComCfg();
                            }
                        } catch (Exception e) {
                            // The error is reported, and the route gathered before it is still
                            // returned and passed to result.
                            mListener.onError(e);
                        }
                        return routeResult;
                    }

                    @Override
                    public void result(String returnValue) {
                        mListener.endProgress();
                        mListener.onComplete(returnValue, firstOfDay);
                    }
                });
            }
        });
    }

    private void sendData() throws AfvProviderException {
        validateAccessToNext(new AfvProviderNextListener() {
            @Override
            public void onNext(boolean firstOfDay) {
                try {
                    mListener.startProgress("Enviando dados..");
                    // Every pending item is sent before any status changes; a failure in any loop
                    // skips the remaining ones.
                    for (AfvRepositoryListener repository : mRepositories) {
                        repository.sendPending();
                    }
                    // Status is marked pending in reverse chain order, content first and version
                    // last.
                    for (int i = mRepositories.size() - 1; i >= 0; i--) {
                        mRepositories.get(i).updateStatusPending();
                    }
                    for (AfvRepositoryListener repository : mRepositories) {
                        repository.updateStatusProvider();
                    }
                } catch (Exception e) {
                    mListener.onError(e);
                } finally {
                    mListener.endProgress();
                    // An export yields no route, so onComplete always gets an empty string here.
                    mListener.onComplete("", firstOfDay);
                }
            }
        });
    }

    /**
     * If any check throws, next is never called. Without alias and username the credential lookup
     * runs first, then the access check, then the first-of-day cleanup, then the sync-state
     * dispatch.
     */
    private void validateAccessToNext(final AfvProviderNextListener next) throws AfvProviderException {
        //region obter parametros do contentProvider, se não recenbidos via construtor
        if (isBlank(mParam.getAlias()) || isBlank(mParam.getUsername())) {
            // The lookup writes alias and username straight into mParam, so the check below sees
            // the fetched values.
            mListener.startProgress("Buscando Credential");
            AfvProviderCredential credential = new AfvProviderCredential(mContentResolver, mParam);
            credential.setCrendentialByPackageName(mParam);
            mListener.endProgress();
            // Still blank after the lookup, which includes the case where the query failed and
            // only logged, ends the run with ParamsInvalid.
            if (isBlank(mParam.getAlias()) || isBlank(mParam.getUsername())) {
                throw new AfvProviderException.ParamsInvalid();
            } else {
                mListener.setCredential(mParam.getAlias(), mParam.getUsername());
            }
        }
        //endregion

        mListener.startProgress("Validando Acesso");
        AfvProviderUser userProvider = new AfvProviderUser(mContentResolver);
        AfvProviderAccess access = userProvider.getAccess(mParam);
        mListener.endProgress();

        // A refused credential stops here, before any sync state is read or changed.
        if (!access.isFlagCredential()) throw new AfvProviderException.AccessInvalid();

        ValidadeSync validateSync = getValidateSync();
        // True for every sync state other than valid, including synchronize and dateInvalid.
        final boolean firstOfDay = (validateSync != ValidadeSync.valid);
        if (firstOfDay) {
            // On the first run of the day, the comm config is stamped with the last transaction
            // time and old transactions are cleared before the state is read again.
            setComCfg(access.getLastTransaction());
            mListener.startProgress("Limpando transações antigas...");
            AfvClearTransaction clearTransaction = new AfvClearTransaction();
            clearTransaction.run();
            mListener.endProgress();
        }
        // The state is read again rather than reusing validateSync, because it follows the
        // first-of-day steps; a value matching none of the cases leaves next uncalled without an
        // error.
        switch (getValidateSync()) {
            case synchronize:
                // Proceeds only when the listener confirms a password through valid(), which
                // stamps the comm config before running next.
                mListener.passwordToProceed(access.isFlagDownloading(), new AfvPasswordListener() {
                    @Override
                    public void valid() {
                        Util.setComCfg();
                        next.onNext(firstOfDay);
                    }
                });
                break;
            case dateInvalid:
                throw new AfvProviderException.DateInvalid();
            case valid:
                next.onNext(firstOfDay);
                break;
        }
    }

    //region PUBLIC STATIC EXPORT / IMPORT
    public static void importTransaction(ContentResolver contentResolver, AfvProviderParam param, AfvProviderListener listener) throws AfvProviderException {
        AfvProviderCommunication provider = new AfvProviderCommunication(contentResolver, param, listener);
        // Android Q (API 29) and later take the AfvAsync path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            provider.receivedFilesV2();
        } else {
            provider.receivedFiles();
        }
    }

    public static void exportTransaction(ContentResolver contentResolver, AfvProviderParam param, AfvProviderListener listener) throws AfvProviderException {
        AfvProviderCommunication provider = new AfvProviderCommunication(contentResolver, param, listener);
        provider.sendData();
    }
    //endregion PUBLIC STATIC EXPORT / IMPORT
}
