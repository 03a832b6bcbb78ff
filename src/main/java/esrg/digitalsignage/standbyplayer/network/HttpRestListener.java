/*
 * Callback contract for HttpRestVolley: each reply or failure arrives with the request's path and
 * RestMode.
 */
package esrg.digitalsignage.standbyplayer.network;

/**
 * This class is a Rest listener.
 */
public interface HttpRestListener {

    void onHttpFailedEvent(String message, String path, final RestMode mode);

    void onHttpResponseEvent(String response, String path, final RestMode mode);

    enum RestMode {ADD, UPDATE, DELETE, FETCH_ONE, FETCH_ALL, LOGIN, UPLOAD}

}
