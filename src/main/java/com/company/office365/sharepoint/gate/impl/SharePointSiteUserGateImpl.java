/*
 * Lists the users of one SharePoint site in a single part. The caller first sets the session
 * factory and, on the current thread, the parent site row. getFirstItemPart then fetches the users
 * through the SharePoint API gate by the row's web URL, parses the JSON into SPUser objects and
 * maps each one to a SharePointSiteUser carrying the row's id as parent. removeThreadLocalData
 * clears the per-thread parent afterwards.
 */
package com.company.office365.sharepoint.gate.impl;

import com.company.core.data.SessionFactory;
import com.company.office365.sharepoint.dao.model.SharePointSiteRow;
import com.company.office365.sharepoint.gate.SharePointGateFactory;
import com.company.office365.sharepoint.gate.SharePointSiteUserGate;
import com.company.office365.sharepoint.gate.model.item.SharePointSiteUser;
import com.company.office365.sharepoint.pojo.user.SPUser;
import com.company.office365.sharepoint.util.JsonMapper;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class SharePointSiteUserGateImpl implements SharePointSiteUserGate {

  /**
   * The parent is held per thread, so setParent must run on the same thread as getFirstItemPart,
   * and one instance can serve different sites on different threads.
   */
  private final ThreadLocal<SharePointSiteRow> parentRow = new ThreadLocal<>();
  private SessionFactory<?, ?> sessionFactory;

  @Override
  public List<SharePointSiteUser> getFirstItemPart(boolean gettingSize, String... dataIds) {
    String oData = ((SharePointGateFactory) sessionFactory.getGateFactory()).getSharePointApiGate()
        .getSiteUsers(getParent().getWebUrl());
    List<SPUser> spUserList = JsonMapper.toSPUserList(oData);
    // When parsing yields null the method returns null, not an empty list.
    if (Objects.nonNull(spUserList)) {
      return spUserList.stream()
        .map(spUser -> {
          SharePointSiteUser sharePointSiteUser = new SharePointSiteUser();
          // The user's id becomes the item id as a string; a null id would make toString throw.
          sharePointSiteUser.setId(spUser.getId().toString());
          return sharePointSiteUser
              .setEmail(spUser.getEmail())
              .setHiddenInUI(spUser.getIsHiddenInUI())
              .setSiteAdmin(spUser.getIsSiteAdmin())
              .setLoginName(spUser.getLoginName())
              .setPrincipalType(spUser.getPrincipalType())
              .setTitle(spUser.getTitle())
              .setUserId(spUser.getUserId())
              .setEmailAuthenticationGuestUser(spUser.getIsEmailAuthenticationGuestUser())
              .setShareByEmailGuestUser(spUser.getIsShareByEmailGuestUser())
              .setExpiration(spUser.getExpiration())
              .setUserPrincipalName(spUser.getUserPrincipalName())
              .setParentId(getParent().getId());
        })
        .collect(Collectors.toList());
    }
    return null;
  }
  
  @Override
  public List<SharePointSiteUser> getNextItemPart() {
    return null;
  }

  @Override
  public void removeThreadLocalData() {
    // The interface's default cleanup runs first, then this class's own per-thread parent is
    // cleared.
    SharePointSiteUserGate.super.removeThreadLocalData();
    parentRow.remove();
  }

  @Override
  public void setSessionFactory(SessionFactory<?, ?> sessionFactory) {
    this.sessionFactory = sessionFactory;
  }

  private SharePointSiteRow getParent() {
    // Returns null when setParent was not called on this thread, which makes getFirstItemPart fail
    // when it reads the web URL.
    return parentRow.get();
  }

  @Override
  public void setParent(SharePointSiteRow sharePointSiteRow) {
    this.parentRow.set(sharePointSiteRow);
  }
  
}
