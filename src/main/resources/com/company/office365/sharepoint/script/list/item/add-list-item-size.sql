-- Adds AdditionalSize bytes to the size of the list item row ListItemId.
UPDATE "SharePointListItems"
SET "Size" = COALESCE("Size", 0) + :AdditionalSize
WHERE "ListItemId" = :ListItemId;
