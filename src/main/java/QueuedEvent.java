/**
 * One event waiting in GameCanvas.eventList: processEventQueue copies its fields into a row of
 * eventData, in the order kind, ownerId, arg0 .. arg4.
 */
public final class QueuedEvent {

    public int kind;
    public int ownerId;
    public int arg0;
    public int arg1;
    public int arg2;
    public int arg3;
    public int arg4;
}
