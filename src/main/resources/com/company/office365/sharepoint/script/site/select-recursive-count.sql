-- The number of direct subsites of the site ExternalParentSiteId that the point sees: the newest
-- row of each subsite among the points PointIds, unless it marks the subsite deleted.
SELECT COUNT(*)
FROM "SharePointSites"
WHERE "SiteId" IN (
        SELECT MAX("SiteId")
        FROM "SharePointSites"
        WHERE "PointId" IN (:PointIds) AND "ExternalParentSiteId" = :ExternalParentSiteId
        GROUP BY "ExternalParentSiteId", "ExternalSiteId")
    AND "Status" <> 'DELETE';
