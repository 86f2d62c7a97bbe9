/**
 * Receives an AppCommand; RemoteImageSprite implements it to decode media from command 84.
 */
public interface EventHandler {
	
    public void handleEvent(AppCommand command);
}
