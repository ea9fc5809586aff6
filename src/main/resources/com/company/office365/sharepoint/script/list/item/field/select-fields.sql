-- The field values saved with the list item row ListItemId among the points PointIds.
SELECT *
FROM "SharePointListItemFields"
WHERE "ListItemId" = :ListItemId AND "PointId" IN (:PointIds)
ORDER BY "FieldId";
