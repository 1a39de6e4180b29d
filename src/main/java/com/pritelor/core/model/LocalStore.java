/*
 * Opens the local database as type LOCAL, encrypted when the product asks for it with a key
 * derived from a seed kept in preferences. On migrate, each listed model creates its own tables.
 */
package com.pritelor.core.model;

import android.support.annotation.Nullable;

import com.pritelor.core.util.StringUtil;

import java.io.File;

public class LocalStore extends Store {

    @Nullable
    private static String calculateEncryptionKey() {
        String rval = null;
        if (Product.getInstance().encryptsLocalStore()) {
            rval = Prefs.sharedInstance().getLocalDbEncryptionKey();
            if (rval == null) {
                rval = StringUtil.secureUuid();
                Prefs.sharedInstance().setLocalDbEncryptionKey(rval);
            }
            // Derive the key by hashing the stored seed
            rval = StringUtil.md5("ribs:::" + rval);
        }
        return rval;
    }
    
    LocalStore(File dir, String file_name) {
        super(Type.LOCAL, dir, calculateEncryptionKey(), file_name);
    }

    @Override
    protected void migrate() {
        // Hands this store to each model's static migrate.
        AgendaItem.migrate(this);
        Friend.migrate(this);
        Footfall.migrate(this);
        GameAction.migrate(this);
        GameActionType.migrate(this);
        GamePlayer.migrate(this);
        GameRank.migrate(this);
        GameSection.migrate(this);
        Lead.migrate(this);
        Match.migrate(this);
        Message.migrate(this);
        PollQuestion.migrate(this);
        Quiz.migrate(this);
        RemoteAnnotation.migrate(this);
        UserPin.migrate(this);
    }
}
