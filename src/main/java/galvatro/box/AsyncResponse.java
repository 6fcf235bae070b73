/*
 * Callback through which HttpClient hands its result string back on the main thread.
 */
package galvatro.box;

public interface AsyncResponse { void ProcessFinish(String response); }
