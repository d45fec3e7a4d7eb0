/*
 * Runs doInBackground on this thread, then passes its result through a Handler to onAfterExecute.
 * The Handler is created when the task is constructed, so the callback runs on the constructing
 * thread, which needs a Looper.
 */
package welvavia.shopping;

import android.os.Handler;

public abstract class FAsyncTask<Input, Result> extends Thread {
    Handler handler = new Handler();
    public Input input;

    public FAsyncTask(Input input) {
        this.input = input;
    }

    class MyRunnable implements Runnable
    {
    	public Result result;
    	
        public MyRunnable(Result result)
        {
            this.result = result;
        }

        public void run()
        {
            onAfterExecute(result);
        }
    }

    public void run() {
    	// The result is computed on the worker thread before posting; only onAfterExecute is moved
    	// back to the handler's thread.
    	handler.post(new MyRunnable(doInBackground(input)));  
    }    

    protected abstract Result doInBackground(Input input);
    protected abstract void onAfterExecute(Result result);
}
