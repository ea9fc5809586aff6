-- The size of the attachments of the list item row ListItemId.
SELECT COALESCE(SUM("Size"), 0)
FROM "SharePointListItemAttachments"
WHERE "ListItemId" = :ListItemId;
