-- The newest row of the site ExternalSiteId among the points PointIds, unless it marks the site
-- deleted.
SELECT *
FROM "SharePointSites"
WHERE "SiteId" IN (
        SELECT MAX("SiteId")
        FROM "SharePointSites"
        WHERE "PointId" IN (:PointIds) AND "ExternalSiteId" = :ExternalSiteId)
    AND "Status" <> 'DELETE';
