-- The size of the attachments of the items of the list ExternalListId that the point sees (see
-- get-list-size.sql).
SELECT COALESCE(SUM("Size"), 0)
FROM "SharePointListItemAttachments"
WHERE "ListItemId" IN (
        SELECT "ListItemId"
        FROM "SharePointListItems"
        WHERE "ListItemId" IN (
                SELECT MAX("ListItemId")
                FROM "SharePointListItems"
                WHERE "PointId" IN (:PointIds) AND "ExternalListId" = :ExternalListId
                GROUP BY "ExternalListId", "ExternalListItemId")
            AND "Status" <> 'DELETE');
