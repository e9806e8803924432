/*
 * Holds a permission JSON record whose Key-annotated private fields are filled and written by the
 * google-api-client JSON mapping; clone and set are overridden only to return this type.
 */
package cloud.alvania.model;

import com.google.api.client.util.Key;
import com.google.api.client.json.GenericJson;

public final class DrivePermission extends GenericJson {

	@Key
	private String displayName;

	@Override
	public DrivePermission clone() {
		return (DrivePermission) super.clone();
	}

	@Key
	private String emailAddress;

	@Key
	private String kind;

	@Override
	public DrivePermission set(String k, Object v) {
		return (DrivePermission)super.set(k, v);
	}

	@Key
	private Boolean me;

	@Key
	private String permissionId;

	@Key
	private String photoLink;

}
