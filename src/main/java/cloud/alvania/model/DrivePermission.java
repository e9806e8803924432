package cloud.alvania.model;

import b3.JsonKey;
import z2.JsonModel;

public final class DrivePermission extends JsonModel {

	@JsonKey
	private String displayName;

	@Override
	public DrivePermission clone() {
		return (DrivePermission) super.clone();
	}

	@JsonKey
	private String emailAddress;

	@JsonKey
	private String kind;

	@Override
	public DrivePermission set(String k, Object v) {
		return (DrivePermission)super.set(k, v);
	}

	@JsonKey
	private Boolean me;

	@JsonKey
	private String permissionId;

	@JsonKey
	private String photoLink;

}
