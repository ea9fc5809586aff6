-- The lists of the site ExternalSiteId that are not document libraries (they have no drive), as
-- the point sees them: the newest row of each list among the points PointIds, unless it marks the
-- list deleted.
SELECT *
FROM "SharePointLists"
WHERE "ListId" IN (
        SELECT MAX("ListId")
        FROM "SharePointLists"
        WHERE "PointId" IN (:PointIds) AND "ExternalSiteId" = :ExternalSiteId
        GROUP BY "ExternalSiteId", "ExternalListId")
    AND "Status" <> 'DELETE'
    AND "ExternalDriveId" IS NULL
ORDER BY "ListId";
