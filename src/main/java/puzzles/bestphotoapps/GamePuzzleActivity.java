/*
 * Runs the puzzle screen inherited from PuzzleActivity with a sprite game layer drawn over it. The
 * game engine is created in a runnable posted to the game view. prepareAndStartGame uses that
 * engine, so it relies on the runnable having run before the first puzzleReady call. On that first
 * call it creates the GameController, starts the engine and fills a pool of short-lived touch
 * sprites. Each touch takes a sprite that removes itself after 200 ms and returns to the pool.
 * When the controller reports a stop, the engine halts and the view is hidden.
 */
package puzzles.bestphotoapps;

import android.media.AudioManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import balloongame.BalloonsSoundManager;
import balloongame.GameController;

import com.altarix.princess.puzzles.R;

import java.util.ArrayList;
import java.util.List;

import sage.BodyType;
import sage.GameEngine;
import sage.Sprite;
import sage.StandardGameView;
import sage.sound.SoundManager;

public class GamePuzzleActivity extends PuzzleActivity implements View.OnTouchListener
{
	private GameController gameController;
	private GameEngine mGameEngine;
	private SoundManager mSoundManager;	
	private StandardGameView gameView;
	private ImageView btnSound;
	/*************************************************
	*  GAME OBJECTS
	/*************************************************/
	public class TouchVisual extends Sprite
	{
		public TouchVisual(final GameEngine engine)
		{
			super(engine, R.drawable.touch_visual, BodyType.Circular);
		}

		@Override
		public void startGame(final GameEngine engine) {
		}

		@Override
		public void onRemovedFromGameEngine() {
			super.onRemovedFromGameEngine();
			// Returning to the pool on removal is what recycles sprites; without it the pool would
			// drain after ten touches.
			mTouchVisualPool.add(this);
		}

		private long mTotalMilis;
		@Override
		public void onUpdate(final long elapsedMillis, final GameEngine engine)
		{
			mTotalMilis+=elapsedMillis;
			// Elapsed time accumulates across frames; at roughly 16 ms per frame the sprite lives
			// about 13 updates.
			if(mTotalMilis>200)
			{
				engine.removeGameObject(this);
			}
		}

		public void init(final MotionEvent event)
		{
			// getActionIndex selects the pointer that caused this event, so a second finger's
			// POINTER_DOWN places the sprite under that finger.
			mX = event.getX(event.getActionIndex());
			mY = event.getY(event.getActionIndex());
			// Resetting the timer gives a reused sprite its full 200 ms again.
			this.mTotalMilis = 0;
		}
	}

	private List<TouchVisual> mTouchVisualPool = new ArrayList<TouchVisual>();
	// This is the number of touch visuals we will create
	// and put into the pool. The close this is to the number
	// of fingers a user can use simultaneously, the better
	// performance (a) you'll get, and (b) the less memory
	// you'll use up.
	private static final int touchVisualPoolSize = 10;

	@Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		mSoundManager = createSoundManager();
		gameView = findViewById(R.id.gameView);

		gameView.post(new Runnable() {
			@Override
			public void run() {
				mGameEngine = new GameEngine(GamePuzzleActivity.this, gameView, 4);
				mGameEngine.setSoundManager(mSoundManager);
				puzzleView.setGameEngine(mGameEngine);
			}
		});

		btnSound = findViewById(R.id.btnSound);
		btnSound.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Music and effects are toggled together, and the icon reflects the music status
				// only.
				mSoundManager.toggleMusicStatus();
				mSoundManager.toggleSoundStatus();
				updateSoundButton();
			}
		});

		updateSoundButton();
    }

	private void updateSoundButton() {
		if (mSoundManager.getMusicStatus()) {
			btnSound.setImageResource(R.drawable.btn_volume);
		} else {
			btnSound.setImageResource(R.drawable.btn_volume_mute);
		}
	}
	
	protected SoundManager createSoundManager() {
		return new BalloonsSoundManager(getApplicationContext());
	}
	
    @Override
    protected void onPause() {
		super.onPause();
		mSoundManager.pauseBgMusic();
	}

    @Override
    protected void onResume ()
    {
		super.onResume();
		mSoundManager.resumeBgMusic();
	}

	private boolean gameStarted = false;

	@Override
	public void puzzleReady() {
		super.puzzleReady();
		// Ensures the controller and sprite pool are created once even if puzzleReady fires again.
		if (!gameStarted) {
			gameStarted = true;
			prepareAndStartGame();
		}
	}

	private boolean stopped = false;

	private void prepareAndStartGame() {
		gameController = new GameController(mGameEngine);
		gameController.addToGameEngine(mGameEngine, 2);
		gameController.setOnStopGame(new GameController.OnStopGame() {
			@Override
			public void onStop() {
				// The stop callback hides a view, so its work is moved onto the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						stopped = true;
						mGameEngine.stopGame();
						gameView.setVisibility(View.GONE);
					}
				});
			}
		});

		mGameEngine.startGame();
		gameView.setVisibility(View.VISIBLE);
		gameView.postInvalidate();

		for (int i=0; i<touchVisualPoolSize; i++)
			mTouchVisualPool.add(new TouchVisual(mGameEngine));
		findViewById(R.id.gameView).setOnTouchListener(this);
	}
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
		// The engine exists only after the posted runnable has run, so it may still be null here.
		if (mGameEngine != null) {
			mGameEngine.stopGame();
		}
	}
      
	public void resumeGame()
	{
		mGameEngine.resumeGame();
	}
	
	public void exitGame()
	{	
		mGameEngine.stopGame();
	}
	

	
	/**
	 * Synchronized on the activity. When the pool is empty, the touch is still consumed but no
	 * sprite appears.
	 */
	@Override
	public synchronized boolean onTouch(final View v, final MotionEvent event)
	{

		switch (event.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			// retrieve a sprite from object pool and run it
			if (!mTouchVisualPool.isEmpty())
			{
				TouchVisual o = mTouchVisualPool.remove(0);
				o.init(event);
		    	o.addToGameEngine(mGameEngine, 0);
			}

			return true;
		}
		// Other actions are not consumed.
		return false;
	}
}
