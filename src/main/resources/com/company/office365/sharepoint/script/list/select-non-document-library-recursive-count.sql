-- The number of lists of the site ExternalSiteId that are not document libraries, as the point
-- sees them (see select-non-document-library-recursive.sql).
SELECT COUNT(*)
FROM "SharePointLists"
WHERE "ListId" IN (
        SELECT MAX("ListId")
        FROM "SharePointLists"
        WHERE "PointId" IN (:PointIds) AND "ExternalSiteId" = :ExternalSiteId
        GROUP BY "ExternalSiteId", "ExternalListId")
    AND "Status" <> 'DELETE'
    AND "ExternalDriveId" IS NULL;
