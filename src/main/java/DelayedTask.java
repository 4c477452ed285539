/*
 * Runs one of three deferred actions on a Timer thread, chosen by the kind code given with a
 * target object. The first waits for app setup and the first request, then shows the tribe list.
 * The second closes a progress indicator and opens a row's messages. The third ends a pending
 * multi-tap letter.
 */
import java.util.TimerTask;

public final class DelayedTask extends TimerTask
{
	private int kind;
	private Object target;
	
	public DelayedTask( int kind, Object target )
	{
		this.kind = kind;
		this.target = target;
	}
	public final void run()
	{
		// Polls every 500 ms. An interrupt or any other exception while sleeping ends the task
		// without showing anything, and the list is shown only if access was granted and the
		// request succeeded.
		if( kind == kind_global_timeout )
		{
			// wait until setup and the initial request have finished
			while( !Crickee.getInstance().mIsSetupDone || !RequestThread.requestDone )
			{
				try
				{
					Thread.sleep( 500L );
				}
				catch( Exception ex ) { return; }
			}

			if( RequestThread.accessGranted && RequestThread.requestOk )
			{
				CrickeeController controller = CrickeeController.instance;
				controller.showTribeList();

				controller.loadingScreen.closeScreen( false );
			}
		}
		else if( kind == kind_delayed_read )
		{
			ActionTask task = (ActionTask)target;
			task.indicator.closeScreen( false );
			task.controller.showMessages( ( (ContactRow)task.payload ).profile );
		}
		else if( kind == kind_flush_multitap )
		{
			// Clearing lastKey makes the next press of the same key insert a new letter instead of
			// cycling the last one.
			MultiTapTextField tf = (MultiTapTextField)target;
			tf.lastKey = -1;
			tf.multiTapIndex = 0;
		}
	}
	public static final int kind_global_timeout = 1;
	public static final int kind_delayed_read = 2;
	public static final int kind_flush_multitap = 0;

}
