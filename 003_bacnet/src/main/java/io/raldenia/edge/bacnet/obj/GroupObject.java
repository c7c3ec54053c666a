package io.raldenia.edge.bacnet.obj;

import io.raldenia.edge.bacnet.exception.ServiceException;
import io.raldenia.edge.bacnet.service.confirmed.PropertyReference;
import io.raldenia.edge.bacnet.service.confirmed.ReadAccessResult;
import io.raldenia.edge.bacnet.service.confirmed.ReadAccessSpecification;
import io.raldenia.edge.bacnet.service.confirmed.ReadResult;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.constructed.BacnetError;
import io.raldenia.edge.bacnet.type.enumerated.ErrorClass;
import io.raldenia.edge.bacnet.type.enumerated.ErrorCode;
import io.raldenia.edge.bacnet.type.enumerated.ObjectType;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

/**
 * BACnet Group object that holds a list of read-access specifications pointing
 * to arbitrary objects and their properties.
 */
public final class GroupObject extends BacnetObject {

    private volatile List<ReadAccessSpecification> listOfGroupMembers;
    private Function<ObjectIdentifier, BacnetObject> objectResolver;

    /**
     * Creates a new Group object.
     *
     * @param instanceNumber the object instance number
     * @param objectName the human-readable object name
     * @param listOfGroupMembers the initial list of group member specifications
     */
    public GroupObject(int instanceNumber, String objectName,
                        List<ReadAccessSpecification> listOfGroupMembers) {
        super(new ObjectIdentifier(ObjectType.GROUP.number(), instanceNumber), objectName);
        this.listOfGroupMembers = List.copyOf(listOfGroupMembers);

        registerListProperty(PropertyIdentifier.LIST_OF_GROUP_MEMBERS,
                () -> List.copyOf(this.listOfGroupMembers));
        registerListProperty(PropertyIdentifier.PRESENT_VALUE,
                this::computePresentValue);

        registerWritableProperty(PropertyIdentifier.LIST_OF_GROUP_MEMBERS,
                valueBytes -> {
                    List<ReadAccessSpecification> members = decodeMemberList(valueBytes);
                    setListOfGroupMembers(members);
                });
    }

    /**
     * Sets the object resolver used when computing the present value to locate member objects.
     *
     * @param objectResolver resolver that returns a BacnetObject for an identifier, or null
     */
    public void setObjectResolver(Function<ObjectIdentifier, BacnetObject> objectResolver) {
        this.objectResolver = objectResolver;
    }

    /**
     * Returns the list of group members.
     *
     * @return the members list
     */
    public List<ReadAccessSpecification> listOfGroupMembers() {
        return List.copyOf(listOfGroupMembers);
    }

    /**
     * Sets the list of group members. Each member must be a standard object type
     * (group and global-group are not allowed).
     *
     * @param members the new list of group members
     * @throws ServiceException with INCONSISTENT_OBJECT_TYPE if any member references
     * a group or global-group object
     */
    public void setListOfGroupMembers(List<ReadAccessSpecification> members)
            throws ServiceException {
        for (ReadAccessSpecification spec : members) {
            int objType = spec.objectIdentifier().objectType();
            if (objType == ObjectType.GROUP.number()
                    || objType == ObjectType.GLOBAL_GROUP.number()) {
                throw new ServiceException(ErrorClass.OBJECT,
                        ErrorCode.INCONSISTENT_OBJECT_TYPE,
                        "Group members cannot be group or global-group objects");
            }
        }
        this.listOfGroupMembers = List.copyOf(members);
    }

    /**
     * Computes the present value by reading each member's properties.
     * When a member is not found, an error is returned instead of aborting.
     */
    private List<Encodable> computePresentValue() {
        List<Encodable> results = new ArrayList<>();
        for (ReadAccessSpecification spec : listOfGroupMembers) {
            BacnetObject targetObj = objectResolver == null
                    ? null : objectResolver.apply(spec.objectIdentifier());

            List<ReadResult> readResults = new ArrayList<>();
            for (PropertyReference ref : spec.listOfPropertyReferences()) {
                readResults.add(readMember(targetObj, ref));
            }
            results.add(new ReadAccessResult(spec.objectIdentifier(), readResults));
        }
        return results;
    }

    private ReadResult readMember(BacnetObject targetObj, PropertyReference ref) {
        if (targetObj == null) {
            return new ReadResult(ref.propertyIdentifier(),
                    ref.propertyArrayIndex(),
                    new byte[0],
                    Optional.of(new BacnetError(ErrorClass.OBJECT,
                            ErrorCode.UNKNOWN_OBJECT)));
        }
        try {
            byte[] data = targetObj.readProperty(ref.propertyIdentifier(),
                    ref.propertyArrayIndex());
            return new ReadResult(ref.propertyIdentifier(),
                    ref.propertyArrayIndex(),
                    data,
                    Optional.empty());
        } catch (ServiceException svcEx) {
            return new ReadResult(ref.propertyIdentifier(),
                    ref.propertyArrayIndex(),
                    new byte[0],
                    Optional.of(new BacnetError(svcEx.errorClass(), svcEx.errorCode())));
        }
    }

    private static List<ReadAccessSpecification> decodeMemberList(byte[] valueBytes) {
        DecodeBuffer buf = new DecodeBuffer(valueBytes);
        List<ReadAccessSpecification> members = new ArrayList<>();
        while (buf.hasRemaining()) {
            members.add(ReadAccessSpecification.decode(buf));
        }
        return members;
    }
}
