package com.elravo.giads;

//Event listener for request ads
public interface AdsRequestListener {
	//Called if ad has not been loaded
	void OnRequestFailed(String reason);
	//Called if ad has been loaded. You can show ad.
	void OnRequestCompleted(AdsDisplayer ad);
}
