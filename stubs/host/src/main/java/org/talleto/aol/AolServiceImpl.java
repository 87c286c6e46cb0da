// Stand-in for the server core: the cloud (AOL) hosting service of an instance that is not hosted.
package org.talleto.aol;

import org.springframework.stereotype.Service;
import org.talleto.security.UserInfo;

@Service
public class AolServiceImpl implements AolService {

    @Override
    public boolean isAol() {
        return false;
    }

    @Override
    public boolean isDashboardUser() {
        return false;
    }

    @Override
    public boolean isAolAdmin(UserInfo user) {
        return false;
    }
}
