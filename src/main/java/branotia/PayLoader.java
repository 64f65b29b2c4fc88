package branotia;

import android.content.Context;
import android.os.Bundle;

import androidx.loader.content.AsyncTaskLoader;

/**
 * Runs one request of a screen on a background thread. The work is the factory's create, called
 * with this loader's id and arguments. Loading starts only through forceLoad, so starting the
 * loader again (the screen coming back to the front) never repeats a request.
 */
public class PayLoader extends AsyncTaskLoader<RequestState> {

    public interface PayLoaderFactory {
        RequestState create(Context context, int id, Bundle args);
    }

    public final Bundle args;
    public final PayLoaderFactory factory;

    /**
     * The id is the one LoaderManager registers the loader under, which getId() returns.
     */
    public PayLoader(Context context, int id, Bundle args, PayLoaderFactory factory) {
        super(context);
        this.args = args;
        this.factory = factory;
    }

    @Override
    public RequestState loadInBackground() {
        return factory.create(getContext(), getId(), args);
    }
}
