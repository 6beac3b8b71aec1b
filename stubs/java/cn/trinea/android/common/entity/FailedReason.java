// Stand-in for the trinea common library's FailedReason: why an image could not be got.
package cn.trinea.android.common.entity;

import java.io.Serializable;

public class FailedReason implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Throwable cause;

	public FailedReason(Throwable cause) {
		this.cause = cause;
	}

	@Override
	public String toString() {
		return "FailedReason: " + cause;
	}
}
