-- The size of the files in the folder ExternalFolderId of the drive ExternalDriveId and in its
-- folders at any depth, as the point sees them: the newest row of each item of the drive among
-- the points PointIds, unless it marks the item deleted.
WITH RECURSIVE "Items" ("ExternalDriveItemId", "ExternalParentId", "Size", "Container") AS (
        SELECT "ExternalDriveItemId", "ExternalParentId", "Size", "Container"
        FROM "DriveItems"
        WHERE "DriveItemId" IN (
                SELECT MAX("DriveItemId")
                FROM "DriveItems"
                WHERE "PointId" IN (:PointIds) AND "ExternalDriveId" = :ExternalDriveId
                GROUP BY "ExternalDriveId", "ExternalDriveItemId")
            AND "Status" <> :DeletedStatus),
    "Tree" ("ExternalDriveItemId", "Size", "Container") AS (
        SELECT "ExternalDriveItemId", "Size", "Container"
        FROM "Items"
        WHERE "ExternalParentId" = :ExternalFolderId
        UNION ALL
        SELECT "Items"."ExternalDriveItemId", "Items"."Size", "Items"."Container"
        FROM "Items" JOIN "Tree" ON "Items"."ExternalParentId" = "Tree"."ExternalDriveItemId")
SELECT COALESCE(SUM("Size"), 0)
FROM "Tree"
WHERE "Container" = FALSE;
