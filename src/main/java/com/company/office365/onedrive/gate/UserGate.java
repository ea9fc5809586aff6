package com.company.office365.onedrive.gate;

import com.company.office365.outlook.gate.Office365Gate;
import com.company.office365.outlook.gate.model.item.User;

/**
 * Users of Microsoft Graph ("users", "users/{id}").
 */
public interface UserGate extends Office365Gate<User> {
}
