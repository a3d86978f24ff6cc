package com.cyteto.v20.entity;

/**
 * Type plus id naming one entity; format() gives a length-prefixed string that parseAddress reads
 * back.
 */
public class EntityAddress {

	private EntityType entityType;
	private String id;

	/**
	 * Leaves both fields null, so format, equals and hashCode fail until they are set.
	 */
	private EntityAddress() {
	}

	/**
	 * Creates an entity address for an entity
	 *
	 * @param entity The entity.
	 */
	public EntityAddress(Entity entity) {
		this.setEntityType(entity.getEntityType());
		this.setId(entity.getId());
	}

	/**
	 * Creates an entity address for an entity
	 *
	 * @param entityType The entity type
	 * @param id The entity ID.
	 */
	public EntityAddress(EntityType entityType, String id) {
		this.setEntityType(entityType);
		this.setId(id);
	}

	/**
	 * Format the entity address as string.
	 *
	 * @return The string representation of this address
	 */
	public String format() {
		// The id length lets ids that contain colons round-trip, e.g. type "person" with id "a:b"
		// gives "person:3:a:b".
		return this.entityType + ":" + this.id.length() + ":" + this.id;
	}

	public EntityType getEntityType() {
		return entityType;
	}

	public void setEntityType(EntityType entityType) {
		this.entityType = entityType;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
		// A null id is stored as "", so format and equals never see a null id.
		if (this.id == null) {
			this.id = "";
		}
	}

	@Override
	public int hashCode() {
		// Built from format(), so two addresses whose type prints the same and whose ids match
		// hash alike, consistent with equals.
		return format().hashCode();
	}

	/**
	 * Compare this address to another address.
	 *
	 * @param obj another address
	 * @return true if both addresses are pointing to the same entity
	 */
	@Override
	public boolean equals(Object obj) {
		// A non-address argument, or null, is never equal to this address.
		if (!(obj instanceof EntityAddress)) {
			return false;
		}
		EntityAddress other = (EntityAddress) obj;
		// Types are compared by identity, so each entity type must exist as a single instance.
		return this.id.equals(other.id) && this.entityType == other.entityType;
	}

	@Override
	public String toString() {
		return format();
	}

}
