-- The comments saved with the list item row ListItemId among the points PointIds.
SELECT *
FROM "SharePointListItemComments"
WHERE "ListItemId" = :ListItemId AND "PointId" IN (:PointIds)
ORDER BY "CommentId";
