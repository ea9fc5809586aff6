-- The number of items of the list ExternalListId that the point sees: the newest row of each item
-- among the points PointIds, unless it marks the item deleted.
SELECT COUNT(*)
FROM "SharePointListItems"
WHERE "ListItemId" IN (
        SELECT MAX("ListItemId")
        FROM "SharePointListItems"
        WHERE "PointId" IN (:PointIds) AND "ExternalListId" = :ExternalListId
        GROUP BY "ExternalListId", "ExternalListItemId")
    AND "Status" <> 'DELETE';
