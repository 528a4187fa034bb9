/*
 * Small working replacement for the "sage" game engine library (which can't be had here), written
 * from its callers: the base of everything a GameEngine runs.
 */
package sage;

/**
 * Something the GameEngine runs. The engine calls {@link #startGame} when the game starts (or when
 * the object is added to a running game), {@link #onUpdate} on its update thread every frame, and
 * {@link #onRemovedFromGameEngine} on the UI thread after {@link GameEngine#removeGameObject}.
 */
public abstract class GameObject {

    public void startGame(GameEngine e) {
    }

    /** Called on the engine's update thread with the milliseconds since the previous frame. */
    public void onUpdate(long elapsedMillis, GameEngine e) {
    }

    /** Called on the UI thread, once per removal. */
    public void onRemovedFromGameEngine() {
    }

    /** Puts this object into the engine on the given layer (0 is drawn first). */
    public void addToGameEngine(GameEngine e, int layer) {
        e.addGameObject(this, layer);
    }
}
