-- The size of the list ExternalListId: the sum of the sizes of the items the point sees (the
-- newest row of each item among the points PointIds, unless it marks the item deleted). Item sizes
-- include the attachments saved with them.
SELECT COALESCE(SUM("Size"), 0)
FROM "SharePointListItems"
WHERE "ListItemId" IN (
        SELECT MAX("ListItemId")
        FROM "SharePointListItems"
        WHERE "PointId" IN (:PointIds) AND "ExternalListId" = :ExternalListId
        GROUP BY "ExternalListId", "ExternalListItemId")
    AND "Status" <> 'DELETE';
