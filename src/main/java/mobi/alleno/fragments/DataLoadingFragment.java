/*
 * Contract for fragments that can start and cancel their own data load.
 */
package mobi.alleno.fragments;

public interface DataLoadingFragment {

	public void loadData();
	public void cancelDataLoading();
	
}
