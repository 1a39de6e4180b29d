/*
 * Holds the document to fetch in an ACTION_DOCUMENTS action with no data object. Both the
 * completion listener and the progress listener go to the base class, and the handler reads the
 * document back through getDocument.
 */
package com.pritelor.core.auth;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.model.Document;

/**
 * Download of a document (PDF) to its local path, reporting progress.
 */
public class ActionDocuments extends AuthAction {
    private final Document mDocument;

    public ActionDocuments(@Nullable Activity activity, @NonNull Document document,
                           @Nullable IListener listener, @Nullable IProgressListener progress) {
        super(activity, Type.ACTION_DOCUMENTS, null, listener, progress);
        mDocument = document;
    }

    @NonNull
    public Document getDocument() {
        return mDocument;
    }
}
