/*
 * Base for fragments that fetch data off the main thread. loadData cancels any unfinished task,
 * then starts a new AsyncTask: its doInBackground calls getData, and its onPostExecute hands the
 * result to onResult on the UI thread. Only the latest task is kept, in a single field. Subclasses
 * also get the signed-in user id and an ad trigger.
 */
package mobi.alleno.fragments;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;

import mobi.alleno.TabsActivity;

public abstract class DataFragment<DataType> extends Fragment implements DataLoadingFragment {

    private DataLoadingTask dataLoadingTask;

    protected void showAd() {
        try{
            ((TabsActivity)getActivity()).showAd();
        }catch (Exception exp){
            exp.printStackTrace();
        }
    }

    protected int getUserId() {
        VKAccessToken token = VKSdk.getAccessToken();
        if (token == null) {
            // With no token in memory, this tries to restore the saved session and returns 0 when
            // none can be restored.
            return VKSdk.wakeUpSession() ? Integer.parseInt(VKSdk.getAccessToken().userId) : 0;
        } else {
            return Integer.parseInt(token.userId);
        }
    }


	@Override
	public void loadData() {
        // AsyncTask skips onPostExecute for a cancelled task, so the result of a replaced load
        // never reaches onResult.
        cancelDataLoading();
		dataLoadingTask = new DataLoadingTask();
		dataLoadingTask.execute();
	}
	
	@Override
	public void cancelDataLoading() {
		if (dataLoadingTask != null && dataLoadingTask.getStatus() != AsyncTask.Status.FINISHED)
			dataLoadingTask.cancel(true);
	}

	protected abstract DataType getData();
	protected abstract void onResult(DataType result);

	private class DataLoadingTask extends AsyncTask<Void, Void, DataType>{

		@Override
		protected DataType doInBackground(Void... params) {
			return getData();
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		
		@Override
		protected void onPostExecute(DataType result) {
			onResult(result);
		}
		
	}

}
