// Stand-in for the maker's UMS library (not served): only the members this app calls.
package com.belrito.android.umslibrary.model;

import java.io.Serializable;
import java.util.List;

/** Server configuration sent at sign-in: call pull, guest client, message gateway, call settings. */
public class ConfigDetailsBean implements Serializable {
	private boolean callPullEnabled;
	private String callPullNumber;
	private boolean guestClientEnabled;
	private boolean messageGatewayParam;
	private String webCallSettingsUrl;
	private List<ServiceSettings> services;
	private List<CallSettingParameter> parameters;

	public boolean isCallPullEnabled() { return callPullEnabled; }
	public String getCallPullNumber() { return callPullNumber; }
	public boolean isGuestClientEnabled() { return guestClientEnabled; }
	public boolean validateMessageGatewayParam() { return messageGatewayParam; }
	public String getWebCallSettingsUrl() { return webCallSettingsUrl; }
	public List<ServiceSettings> getServices() { return services; }
	public List<CallSettingParameter> getParameters() { return parameters; }
}
