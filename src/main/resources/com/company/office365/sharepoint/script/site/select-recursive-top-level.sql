-- The top-level sites (without a parent site) that the point sees: the newest row of each site
-- among the points PointIds, unless it marks the site deleted.
SELECT *
FROM "SharePointSites"
WHERE "SiteId" IN (
        SELECT MAX("SiteId")
        FROM "SharePointSites"
        WHERE "PointId" IN (:PointIds)
        GROUP BY "ExternalSiteId")
    AND "Status" <> 'DELETE'
    AND "ExternalParentSiteId" IS NULL
ORDER BY "SiteId";
