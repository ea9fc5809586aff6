package com.company.office365.outlook.gate.model.item;

/**
 * An identity set of Graph, such as the owner of a drive: the user or the group it stands for.
 */
public class Identity {

    private User user;
    private User group;

    public User getUser() {
        return user;
    }

    public User getGroup() {
        return group;
    }
}
