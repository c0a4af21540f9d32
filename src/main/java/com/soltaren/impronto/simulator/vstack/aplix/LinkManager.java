/*
 * Hands out integer handles for remote addresses, creating an ACL link on first request.
 * Authentication, encryption and status queries are forwarded to the vstack link manager's links,
 * with results reported as int codes rather than exceptions.
 */
package com.soltaren.impronto.simulator.vstack.aplix;

import com.soltaren.impronto.baseband.AclLink;
import com.soltaren.impronto.simulator.vstack.LocalVStack;
import com.soltaren.impronto.simulator.vstack.baseband.VStackAclLink;
import com.soltaren.impronto.simulator.vstack.baseband.VStackLinkManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LinkManager {
  
  /**
   * A handle is the address's index in handles. An address is added only once a link exists or has
   * been created; if creation fails, -1 is returned and nothing is recorded.
   */
  public static int findHandle(String bdaddr) {
    synchronized (handles) {
      int index = handles.indexOf(bdaddr);
      if (index == -1) {
        VStackLinkManager lm = getLM();
        if (lm.getAclLink(bdaddr) == null) {
          try {
            lm.createAclLink(bdaddr, false);
          } catch (IOException ioe) {
            ioe.printStackTrace();
            return -1;
          }
        }
        handles.add(bdaddr);
        index = handles.indexOf(bdaddr);
      }
      return index;
    }
  }

  /**
   * Nulls the slot instead of removing it, so other handles keep their indices: with [A, B],
   * notifyIdle(A) leaves [null, B], B stays 1, and a later findHandle(A) appends A at 2. The slot
   * is cleared even when no link is found and -1 is returned.
   */
  public static int notifyIdle(String bdaddr) {
    synchronized (handles) {
      int index = handles.indexOf(bdaddr);
      if (index != -1) {
        handles.set(index, null);
        AclLink link = getLM().getAclLink(bdaddr);
        if (link == null) {
          return -1;
        } else {
          link.close();
          return 0;
        }
      } else {
        return -1;
      }
    }
  }

  /**
   * Returns -2 when there is no link to the address, -1 when authentication fails and 0 on
   * success.
   */
  public static int authenticate(String bdaddr) {
    AclLink link = getLM().getAclLink(bdaddr);
    if (link == null) {
      return -2;
    }
    return link.authenticate() ? 0 : -1;
  }

  public static int encrypt(String bdaddr, boolean doEncrypt) {
    VStackAclLink link = (VStackAclLink)getLM().getAclLink(bdaddr);
    if (link == null) {
      return -2;
    }
    return link.encryptUnconditionally(doEncrypt) ? 0 : -1;
  }

  /**
   * Aspects 0, 1 and 2 ask about authentication, encryption and master role, returning 1 or 0; the
   * result is -1 with no link and -2 for any other aspect.
   */
  public static int checkStatus(String bdaddr, int aspect) {
    AclLink link = getLM().getAclLink(bdaddr);
    if (link == null) {
      return -1;
    }
    boolean state = false;
    switch (aspect) {
      case 0:
        state = link.isAuthenticated();
        break;
      case 1:
        state = link.isEncrypted();
        break;
      case 2:
        state = link.isMaster();
        break;
      default:
        return -2;
    }
    return state ? 1 : 0;
  }

  private static VStackLinkManager getLM() {
    if (manager == null) {
      LocalVStack stack = LocalVStack.getLocalVStack();
      manager = (VStackLinkManager)stack.getLinkManager();
    }
    return manager;
  }

  private static List handles = new ArrayList();

  private static VStackLinkManager manager = null;

}
