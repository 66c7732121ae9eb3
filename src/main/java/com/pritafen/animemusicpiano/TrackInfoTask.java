package com.pritafen.animemusicpiano;

import android.os.AsyncTask;

/**
 * Base of the background look-ups behind the "Track info" dialog. The screens keep the running one
 * so they can cancel it; a cancelled task delivers nothing.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
