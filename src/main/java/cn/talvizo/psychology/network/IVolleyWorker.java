package cn.talvizo.psychology.network;

/**
 * Marks the objects that run their work through the Volley queue of RequestManager.
 */
public interface IVolleyWorker {
}
