-- The drive items directly in the folder ExternalParentDriveItemId that the point sees: the newest
-- row of each drive item among the points PointIds, unless it marks the drive item deleted.
SELECT *
FROM "SharePointListItemDriveItems"
WHERE "DriveItemId" IN (
        SELECT MAX("DriveItemId")
        FROM "SharePointListItemDriveItems"
        WHERE "PointId" IN (:PointIds)
        GROUP BY "ExternalDriveItemId")
    AND "Status" <> 'DELETE'
    AND "ExternalParentDriveItemId" = :ExternalParentDriveItemId
ORDER BY "DriveItemId";
