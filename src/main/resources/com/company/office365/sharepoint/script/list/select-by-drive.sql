-- The list of the site ExternalSiteId whose document library drive is ExternalDriveId, as the
-- point sees it: the newest row of each list among the points PointIds, unless it marks the list
-- deleted.
SELECT *
FROM "SharePointLists"
WHERE "ListId" IN (
        SELECT MAX("ListId")
        FROM "SharePointLists"
        WHERE "PointId" IN (:PointIds) AND "ExternalSiteId" = :ExternalSiteId
        GROUP BY "ExternalSiteId", "ExternalListId")
    AND "Status" <> 'DELETE'
    AND "ExternalDriveId" = :ExternalDriveId
ORDER BY "ListId";
