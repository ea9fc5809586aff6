/*
 * User gate with only a constructor. All its requests go through AbstractOffice365Gate, and it
 * accepts any session factory, not only the OneDrive one.
 */
package com.company.office365.onedrive.gate.impl;

import com.company.core.data.SessionFactory;
import com.company.office365.onedrive.gate.UserGate;
import com.company.office365.outlook.gate.AbstractOffice365Gate;
import com.company.office365.outlook.gate.model.item.User;

public class UserGateImpl extends AbstractOffice365Gate<User> implements UserGate {

    public UserGateImpl(SessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }
}
