/*
 * Binds a new ScriptRunner to this screen on init and runs it on each tick.
 */
package unnamed;

public final class MainScreen extends Unit
{
    public final void init() {
        handler = new ScriptRunner();
        handler.start(this);
    }
    
    public final void tick() {
        handler.run();
    }
}
