/*
 * Static checks for Life Safety objects, each throwing a PROPERTY-class ServiceException on the
 * first value that breaks its rule.
 */
package io.raldenia.edge.bacnet.obj.mixin;

import io.raldenia.edge.bacnet.exception.ServiceException;
import io.raldenia.edge.bacnet.type.constructed.DeviceObjectReference;
import io.raldenia.edge.bacnet.type.enumerated.ErrorClass;
import io.raldenia.edge.bacnet.type.enumerated.ErrorCode;
import io.raldenia.edge.bacnet.type.enumerated.LifeSafetyMode;
import io.raldenia.edge.bacnet.type.enumerated.ObjectType;

import java.util.List;

/** Shared validation helpers for Life Safety objects. */
public final class LifeSafetyMixin {
	private LifeSafetyMixin() {
	}

	/**
	 * An empty acceptedModes list rejects every mode.
	 */
	public static void validateMode(final LifeSafetyMode mode, final List<LifeSafetyMode> acceptedModes)
			throws ServiceException {
		if (!acceptedModes.contains(mode)) {
			throw new ServiceException(ErrorClass.PROPERTY, ErrorCode.VALUE_OUT_OF_RANGE,
					"Mode " + mode + " is not in Accepted_Modes");
		}
	}

	/**
	 * Compares raw type numbers, so only zones pass; an empty list passes.
	 */
	public static void validateMemberOf(final List<DeviceObjectReference> members) throws ServiceException {
		for (DeviceObjectReference ref : members) {
			if (ref.objectIdentifier().objectType() != ObjectType.LIFE_SAFETY_ZONE.number()) {
				throw new ServiceException(ErrorClass.PROPERTY, ErrorCode.UNSUPPORTED_OBJECT_TYPE,
						"Member_Of may only reference Life_Safety_Zone objects");
			}
		}
	}

	/**
	 * Accepts points and zones only and stops at the first other type; an empty list passes.
	 */
	public static void validateZoneMembers(final List<DeviceObjectReference> members) throws ServiceException {
		for (DeviceObjectReference ref : members) {
			final int type = ref.objectIdentifier().objectType();
			if (type != ObjectType.LIFE_SAFETY_POINT.number() && type != ObjectType.LIFE_SAFETY_ZONE.number()) {
				throw new ServiceException(ErrorClass.PROPERTY, ErrorCode.UNSUPPORTED_OBJECT_TYPE,
						"Zone_Members may only reference Life_Safety_Point or Life_Safety_Zone objects");
			}
		}
	}
}
