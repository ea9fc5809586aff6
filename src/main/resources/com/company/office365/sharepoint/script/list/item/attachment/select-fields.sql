-- The attachments saved with the list item row ListItemId among the points PointIds.
SELECT *
FROM "SharePointListItemAttachments"
WHERE "ListItemId" = :ListItemId AND "PointId" IN (:PointIds)
ORDER BY "AttachmentId";
