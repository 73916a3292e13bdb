// Stand-in for the maker's UMS library (not served): only the members this app calls.
package com.belrito.android.umslibrary.model;

/** Deployment model; only its landing-page target type is used. */
public final class DeploymentModel {
	/** What the landing page targets. */
	public enum TargetType {
		MESSAGING, CALLING
	}

	private DeploymentModel() {
	}
}
